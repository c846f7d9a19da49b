/*
 * Stores a view, a category and a page name, and attaches a PageViewCommand that reads them back
 * through the getters.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.PageViewCommand;

public class PageViewRequest extends Request {
    private String mCategory;
    private String mPage;
    private String mView;

    /**
     * Arguments come in the order view, category, name, and name is stored as the page, so swapped
     * arguments are filed under the wrong fields without any error.
     */
    public PageViewRequest(String view, String category, String name) {
        mView = view;
        mCategory = category;
        mPage = name;
        mCommand = new PageViewCommand(this);
    }

    public String getCategory() {
        return mCategory;
    }
    public String getPage() {
        return mPage;
    }
    public String getView() {
        return mView;
    }
}
