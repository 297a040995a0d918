/*
 * Holds version numbers for data sets: games, subjects, platforms, game types, recommendations and
 * share content under TiFieldAnnotation ids 1, 2 and 4 to 7. It also holds unannotated numbers for
 * products, rewards, client, play servers and config.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class ModelVersion {
	@TiFieldAnnotation(id=1)
	public int gameversion;
	@TiFieldAnnotation(id=2)
	public int subjectversion;
	/**
	 * Id 3 is unused, so the annotation ids here are not contiguous.
	 */
	@TiFieldAnnotation(id=4)
	public int platformversion;
	@TiFieldAnnotation(id=5)
	public int gametypeversion;
	@TiFieldAnnotation(id=6)
	public int recommendversion;
	@TiFieldAnnotation(id=7)
	public int sharecontentversion;
	
	/**
	 * The unannotated int fields default to 0 until set; toString prints them after the annotated
	 * ones in declaration order.
	 */
	public int productinnerversion;
	public int productouterversion;
	
	public int rewardversion;
	
	public int clientversion;

	public int playserverversion;
	
	public int configversion;

    @Override
    public String toString() {
        return "ModelVersion [gameversion=" + gameversion
                + ", subjectversion=" + subjectversion + ", platformversion="
                + platformversion + ", gametypeversion=" + gametypeversion
                + ", recommendversion=" + recommendversion
                + ", sharecontentversion=" + sharecontentversion
                + ", productinnerversion=" + productinnerversion
                + ", productouterversion=" + productouterversion
                + ", rewardversion=" + rewardversion + ", clientversion="
                + clientversion + ", playserverversion=" + playserverversion
                + ", configversion=" + configversion + "]";
    }	
	
}
