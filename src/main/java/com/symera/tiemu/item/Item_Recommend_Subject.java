/*
 * Recommendation tile whose tap target depends on the drawable last passed to setImage. The search
 * drawable opens SearchActivity, and the mygame drawable opens GameListActivity with no extras.
 * Any other image opens GameListActivity filtered by the subject's id, which needs setSubject to
 * have been called first. The tile is its own click listener.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameListActivity;
import com.symera.tiemu.activity.SearchActivity;
import com.symera.tiemu.datamodel.Subject;

public class Item_Recommend_Subject extends RelativeLayout implements View.OnClickListener
{
    private Context _context;
    private View rootView;
    private Subject subject;
    private ImageView image;
    /**
     * Remembers the resource id from setImage, since routing in onClick compares against it.
     */
    private int imageRes; 
    
    public Item_Recommend_Subject(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        initView();
        setOnClickListener(this);
    }
    
    public Item_Recommend_Subject(Context context)
    {
        super(context);
        _context = context;
        initView();
        setOnClickListener(this);
    }
    
    private void initView()
    {
        rootView = LayoutInflater.from(_context).inflate(R.layout.item_recommend, this);
        image = (ImageView) rootView.findViewById(R.id.recommend_item_image);
    }

    /**
     * This is the only method that records the id; an image set through getImageView leaves
     * imageRes unchanged.
     */
    public void setImage(int res)
    {
        imageRes = res;
        image.setImageResource(imageRes);
    }
    
    public ImageView getImageView()
    {
        return image;
    }
    
    public Subject getSubject()
    {
        return subject;
    }
    
    public void setSubject(Subject subject)
    {
        this.subject = subject;
    }
    
    @Override
    public void onClick(View v)
    {
        // imageRes starts at 0 until setImage runs, so an unset tile takes the subject branch.
        if (imageRes == R.drawable.search)
        {
            Intent i = new Intent(getContext(), SearchActivity.class);
            getContext().startActivity(i);
        }
        else if (imageRes == R.drawable.mygame)
        {
            Intent i = new Intent(getContext(), GameListActivity.class);
            getContext().startActivity(i);
        }
        else
        {
            Intent i = new Intent(getContext(), GameListActivity.class);
            // subject is dereferenced here, so a tile reaching this branch without setSubject
            // throws a NullPointerException.
            i.putExtra("subjectid", subject.subjectid);
            getContext().startActivity(i);
        }
    }
}
