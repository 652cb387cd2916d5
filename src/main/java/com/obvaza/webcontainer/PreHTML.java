/*
 * Supplies two fixed HTML fragments: centered headings for a no-internet state and for a general
 * load failure.
 */
package com.obvaza.webcontainer;

public class PreHTML {

    public static String getNoInternetPage(){
        return "<br/><br/><h4 style='text-align:center'>No Internet</h4>";
    }

    public static String getInternetButErrorPage(){
        return "<br/><br/><h4 style='text-align:center'>Something went wrong[N-1]</h4>";
    }

}
