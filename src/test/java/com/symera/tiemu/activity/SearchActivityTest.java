/*
 * Robolectric tests drive the search screen through its on-screen key grid. They check the keyword
 * results, the paging that starts when the last result row is bound, the hot list, and the clear
 * and back keys. A platformid extra limits results to one platform, and with an empty keyword
 * every game of that platform is listed. Unlike the other screen tests, setUp only starts the
 * server, and tearDown stops it and sets the expiry back to 30.
 */
package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.names;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static com.symera.tiemu.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.item.Item_SearchKey;
import com.symera.tiemu.stub.HallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest
{
	private HallServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startHall();
	}

	@After
	public void tearDown()
	{
		stopHall(server);
		// Sets the transaction expiry back to 30 so no other value carries into the next test.
		TiTransaction.updateExpireDateTime(30);
	}

	@Test
	public void keywordListsTheMatchingGamesAndOneOpensItsDetailAndCountsAsHot() throws Exception
	{
		// With no platformid extra, the results span platforms: Star Runner is FC and Rune Keeper
		// is a platform-4 game.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		type(activity, "ER");
		// The input shows the keys exactly as typed from the grid, in upper case.
		assertEquals("ER", ((TextView) activity.findViewById(R.id.search_input_txt)).getText().toString());
		AbsListView results = (AbsListView) activity.findViewById(R.id.search_result_list);
		// names with "er"
		waitFor(() -> names(results).equals(Arrays.asList("Star Runner", "Sky Lancer", "Rune Keeper")));

		// Position 2 is Rune Keeper, which is game 6.
		results.performItemClick(results.getChildAt(2), 2, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(6, TiObjectConverter.getObject(GameInfo.class, next.getByteArrayExtra("gameinfo")).gameid);

		// the opened game is now the most searched one
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		AbsListView hot = (AbsListView) again.findViewById(R.id.search_hotsearch_list);
		// The hot list loads asynchronously, so the test polls until it has rows.
		waitFor(() -> hot.getAdapter().getCount() > 0);
		assertEquals("Rune Keeper", ((GameInfo) hot.getAdapter().getItem(0)).name);
	}

	@Test
	public void emptyKeywordListsEveryGameOfThePlatformUpToTheLastPage() throws Exception
	{
		// Platform 5 is the one whose games the test lists as arcade.
		Intent intent = new Intent().putExtra("platformid", 5);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		AbsListView results = (AbsListView) activity.findViewById(R.id.search_result_list);
		List<String> arcade = Arrays.asList("Iron Fist Arena", "Meteor Squad", "Ninja Dash", "Castle Siege");
		// page 0 holds games 1 to 8, two of them arcade ones; binding the last row brings page 1
		waitFor(() -> names(results).equals(arcade));

		// past the last page the last row asks for nothing more
		bindLastRow(results);
		// the later pages hold no arcade game and are asked for one after another up to the last
		for (int i = 0; i < 20; i++)
		{
			// Idling the looper and sleeping in real time gives the page requests, which run off
			// the main thread, room to finish in turn.
			idle(100);
			Thread.sleep(50);
		}
		// The pages past the first add no arcade game, so the list is unchanged.
		assertEquals(arcade, names(results));

		type(activity, "N");
		// The "N" search keeps only the names with an n: Iron Fist Arena and Ninja Dash.
		waitFor(() -> names(results).equals(Arrays.asList("Iron Fist Arena", "Ninja Dash")));
		// Clear empties the input, and the empty keyword lists all four again.
		activity.findViewById(R.id.search_clear_btn).performClick();
		assertEquals("", ((TextView) activity.findViewById(R.id.search_input_txt)).getText().toString());
		waitFor(() -> names(results).equals(arcade));
	}

	@Test
	public void keyTypedWhileTheLastRowShowsListsTheNewKeywordsFirstPage() throws Exception
	{
		Intent intent = new Intent().putExtra("platformid", 5);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		AbsListView results = (AbsListView) activity.findViewById(R.id.search_result_list);
		waitFor(() -> names(results).equals(Arrays.asList("Iron Fist Arena", "Meteor Squad", "Ninja Dash", "Castle Siege")));
		// The key is typed and the last row is bound at once, before the new results can arrive.
		type(activity, "N");
		// the old list redraws its last row before the new search starts
		bindLastRow(results);
		waitFor(() -> names(results).equals(Arrays.asList("Iron Fist Arena", "Ninja Dash")));
	}

	@Test
	public void backTakesOffTheLastKey() throws Exception
	{
		Intent intent = new Intent().putExtra("platformid", 1);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		AbsListView results = (AbsListView) activity.findViewById(R.id.search_result_list);
		// "RU" in FC games leaves only Star Runner.
		type(activity, "RU");
		waitFor(() -> names(results).equals(Arrays.asList("Star Runner")));
		// Back removes the last typed key, leaving "R".
		activity.findViewById(R.id.search_bck_btn).performClick();
		assertEquals("R", ((TextView) activity.findViewById(R.id.search_input_txt)).getText().toString());
		// both FC games have an "r"
		waitFor(() -> names(results).equals(Arrays.asList("Star Runner", "Block Garden")));
	}

	private static void type(SearchActivity activity, String keys)
	{
		// Each character's index in the A–Z then 0–9 string is its key's adapter position: 'E' is
		// 4 and '0' is 26, so only upper-case letters and digits can be typed.
		GridView grid = (GridView) activity.findViewById(R.id.search_grid_keys);
		for (char c : keys.toCharArray())
		{
			View key = grid.getAdapter().getView(("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").indexOf(c), null, grid);
			// Checks that the key at that position is labelled with the character before clicking
			// it.
			assertEquals(String.valueOf(c), ((Item_SearchKey) key).getTextView().getText().toString());
			key.performClick();
		}
	}

	private static void bindLastRow(AbsListView list)
	{
		ListAdapter a = list.getAdapter();
		// Asking the adapter for the last position binds that row, the step the tests above rely
		// on to request the next page.
		a.getView(a.getCount() - 1, null, list);
	}
}
