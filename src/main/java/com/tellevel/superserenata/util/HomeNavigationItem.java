/*
 * Holds one home navigation entry: a title, an activity name, a batch number string and a flag for
 * whether that number is shown, each read back through its getter.
 */
package com.tellevel.superserenata.util;

public class HomeNavigationItem {
    String Titulo;
    String Activityname;
    String BatchNumber;
    boolean shownumber;

    public HomeNavigationItem(String title, String activityload, String numberbatch, boolean showbatch){
        Titulo = title;
        Activityname = activityload;
        BatchNumber = numberbatch;
        shownumber=showbatch;

    }

    public boolean getShowNumber(){
        return shownumber;
    }

    public String getBatchNumber(){
        return BatchNumber;
    }

    public String getActivityname() {
        return Activityname;
    }

    public String getTitulo() {
        return Titulo;
    }
}
