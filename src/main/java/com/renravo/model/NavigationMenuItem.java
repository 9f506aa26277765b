/*
 * Describes one entry of a navigation menu: a title, a subtitle, an icon id, the action it
 * triggers, a badge text and a highlight flag. Its type separates the logo header from ordinary
 * entries. Every constructor that takes a title marks the item as MenuItem. The single-argument
 * constructor sets only the type, and the no-arg constructor leaves even the type null.
 */
package com.renravo.model;

public class NavigationMenuItem
{
    private String title;
    private String subtitle;
    /**
     * Stored as an int identifier rather than an image object.
     */
    private int icon;
    private MenuAction action;
    public MenuItemType type;

    /**
     * The badge is text, with "0" as its starting value, so callers compare or show it as a
     * string.
     */
    private String badge = "0";
    private boolean highlighted = false;

    public NavigationMenuItem()
    {
    }

    public NavigationMenuItem(MenuItemType type)
    {
        this.type = type;
    }

    /**
     * The subtitle is copied from the title when no separate subtitle is given.
     */
    public NavigationMenuItem(String title, int icon, MenuAction action)
    {
        this.title = title;
        this.subtitle = title;
        this.icon = icon;
        this.action = action;
        this.type = MenuItemType.MenuItem;
    }

    public NavigationMenuItem(String title, String subtitle, int icon, MenuAction action)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.action = action;
        this.type = MenuItemType.MenuItem;
    }

    /**
     * Same as the three-argument form, but also sets the highlight flag and badge text.
     */
    public NavigationMenuItem(String title, int icon, MenuAction action, boolean highlighted, String badge)
    {
        this.title = title;
        this.subtitle = title;
        this.icon = icon;
        this.action = action;
        this.highlighted = highlighted;
        this.badge = badge;
        this.type = MenuItemType.MenuItem;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public MenuItemType getType()
    {
        return type;
    }

    public MenuAction getAction()
    {
        return action;
    }

    public int getIcon()
    {
        return icon;
    }

    public String getBadge()
    {
        return badge;
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    /**
     * TopLogoItem marks the header entry, whose title, icon and action can stay unset when it is
     * built with the single-argument constructor.
     */
    public static enum MenuItemType
    {
        TopLogoItem, MenuItem
    }

    /**
     * The action a menu entry dispatches when selected.
     */
    public static enum MenuAction
    {
        Login,
        Logout,
        SearchTrips,
        Profile,
        Alerts,
        MyTrips,
        NewTrip,
        ManageTrips,
        Favorites,
        Update,
        Guide,
        Faq,
        About,
        Contact,
        RateMe,
        ShareMe,
        ConnectionStatus
    }
}
