/*
 * Describes one catalog game under TiFieldAnnotation ids 1 to 21: ids for language, platform, type
 * and company with their names and pictures, plus file url, size, player limit and product id.
 * Identity rests on gameid alone. equals and hashCode both use only that field, so hash-based
 * collections treat two objects with the same gameid as one game.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class GameInfo {

	@TiFieldAnnotation(id=1)
	public int gameid;
	@TiFieldAnnotation(id=2)
	public int languageid;
	@TiFieldAnnotation(id=3)
	public int platformid;
	@TiFieldAnnotation(id=4)
	public int typeid;
	@TiFieldAnnotation(id=5)
	public int companyid;
	@TiFieldAnnotation(id=6)
	public String name;
	@TiFieldAnnotation(id=7)
	public String description;
	@TiFieldAnnotation(id=8)
	public long addtime;
	@TiFieldAnnotation(id=9)
	public String fileurl;
	@TiFieldAnnotation(id=10)
	public String gamepic;	
	@TiFieldAnnotation(id=11)
	public int maxplayers;
	@TiFieldAnnotation(id=12)
	public String pyindex;	
	@TiFieldAnnotation(id=13)
	public String companyname;
	@TiFieldAnnotation(id=14)
	public String languagename;
	@TiFieldAnnotation(id=15)
	public String platformname;
	@TiFieldAnnotation(id=16)
	public int platformtype;
	@TiFieldAnnotation(id=17)
	public String platformpic;	
	@TiFieldAnnotation(id=18)
	public String typename;
	@TiFieldAnnotation(id=19)
	public String typepic;	
	@TiFieldAnnotation(id=20)
	public int filesize;
	
	@TiFieldAnnotation(id=21)
	public int productid;

    @Override
    public boolean equals(Object o){
        // Any object that is not a GameInfo, including null, fails the instanceof test and yields
        // false. For two GameInfo objects only gameid is compared, so two objects with gameid 7
        // and different names are equal.
        if(o instanceof GameInfo){
            GameInfo info = (GameInfo)o;
            if(info.gameid == this.gameid) return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Returns gameid itself, which matches equals: gameid 7 hashes to 7, and equal objects
        // always share a hash.
        return gameid;
    }

	@Override
	public String toString() {
		return "GameInfo [gameid=" + gameid + ", languageid=" + languageid
				+ ", platformid=" + platformid + ", typeid=" + typeid
				+ ", companyid=" + companyid + ", name=" + name
				+ ", description=" + description + ", addtime=" + addtime
				+ ", fileurl=" + fileurl + ", gamepic=" + gamepic
				+ ", maxplayers=" + maxplayers + ", pyindex=" + pyindex
				+ ", companyname=" + companyname + ", languagename="
				+ languagename + ", platformname=" + platformname
				+ ", platformtype=" + platformtype + ", platformpic="
				+ platformpic + ", typename=" + typename + ", typepic="
				+ typepic + ", filesize=" + filesize + ", productid="
				+ productid + "]";
	}
	
	
}
