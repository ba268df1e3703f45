/*
 * Holds the display and behaviour flags for one contact list as plain fields with getters and
 * setters, and sets their defaults where they are declared. Several settings come as a pair, an
 * ...Override flag plus a value, and the two are stored independently. The class never links an
 * override flag to its value and never validates anything, so any meaning given to the pairs comes
 * from the code that reads them.
 */
package qnext.services;

/**
 * Settings for a contact list.
 */
public class ContactListParameters {
    
    /**
     * Zones displayed or hidden
     */
    private boolean showZones = true;
    
    /**
     * Defaults to true.
     */
    private boolean autoExpand = true;
    
    /**
     * Defaults to false, so a new instance does not mark itself as the main list until
     * setMainContactList(true) is called.
     */
    private boolean mainContactList = false;
    
    // display type

    private boolean displayTypeOverride = false;    
    /**
     * The display type is a raw int defaulting to 2, and nothing here limits its range.
     */
    private int displayType = 2;
    
    // "show offline" 
    private boolean showOfflineOverride = false;
    /**
     * Defaults to false, alongside an override flag that is also false by default.
     */
    private boolean showOffline = false;
    /**
     * Has no override flag, unlike the offline settings above.
     */
    private boolean showVisitors = true;
    
    // "show offline accounts" 
    private boolean showOfflineAccountsOverride = false;
    private boolean showOfflineAccounts = false;

    // show "email accounts" group
    private boolean showEmailAccountsOverride = false;
    /**
     * The email accounts group is shown by default, unlike offline accounts and empty groups.
     */
    private boolean showEmailAccounts = true;
    
    // "show empty groups" 
    private boolean showEmptyGroupsOverride = false;
    private boolean showEmptyGroups = false;

    private boolean sortTypeOverride = false;
    /**
     * The sort type is a raw int defaulting to 0, and setSortType accepts any value.
     */
    private int sortType = 0;  
    
    /**
     * Defaults to false.
     */
    private boolean showOfflineAsOnline = false;
    private boolean hideStatusInCompact = false;
    private boolean sortForOnline = true;
    /**
     * Defaults to true, together with sortForOnline above it.
     */
    private boolean allowSorting = true;
    
    /**
     * Both menu flags default to true.
     */
    private boolean menuCreateGroup = true;
    private boolean menuRename = true;
    /**
     * Defaults to true.
     */
    private boolean showBlocked = true;
    
    public boolean isShowVisitors() {
        return this.showVisitors;
    }
    public void setShowVisitors(boolean showVisitors) {
        this.showVisitors = showVisitors;
    }
    public boolean isShowBlocked() {
        return this.showBlocked;
    }
    public void setShowBlocked(boolean showBlocked) {
        this.showBlocked = showBlocked;
    }
    public boolean isMainContactList() {
        return this.mainContactList;
    }
    public void setMainContactList(boolean mainContactList) {
        this.mainContactList = mainContactList;
    }
    public boolean isMenuCreateGroup() {
        return menuCreateGroup;
    }
    public void setMenuCreateGroup(boolean menuCreateGroup) {
        this.menuCreateGroup = menuCreateGroup;
    }
    public boolean isMenuRename() {
        return menuRename;
    }
    public void setMenuRename(boolean menuRename) {
        this.menuRename = menuRename;
    }
    public boolean isAllowSorting() {
        return allowSorting;
    }
    public void setAllowSorting(boolean allowSorting) {
        this.allowSorting = allowSorting;
    }
    public boolean isSortForOnline() {
        return sortForOnline;
    }
    public void setSortForOnline(boolean sortForOnline) {
        this.sortForOnline = sortForOnline;
    }
    public boolean isHideStatusInCompact() {
        return hideStatusInCompact;
    }
    public void setHideStatusInCompact(boolean hideStatusInCompact) {
        this.hideStatusInCompact = hideStatusInCompact;
    }
    public boolean isShowOfflineAsOnline() {
        return showOfflineAsOnline;
    }
    public void setShowOfflineAsOnline(boolean showOfflineAsOnline) {
        this.showOfflineAsOnline = showOfflineAsOnline;
    }
    /**
     * Returns sortTypeOverride, but its name reads iSortTypeOverride rather than the isX pattern
     * used by the other getters, so callers must use this exact name.
     */
    public boolean iSortTypeOverride() {
        return sortTypeOverride;
    }
    public void setSortTypeOverride(boolean sortTypeOverride) {
        this.sortTypeOverride = sortTypeOverride;
    }
    public int getSortType() {
        return sortType;
    }
    /**
     * Stores the value as given, with no check against known sort types.
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
    public boolean isShowEmptyGroupsOverride() {
        return showEmptyGroupsOverride;
    }
    public void setShowEmptyGroupsOverride(boolean showEmptyGroupsOverride) {
        this.showEmptyGroupsOverride = showEmptyGroupsOverride;
    }
    public boolean isShowEmptyGroups() {
        return showEmptyGroups;
    }
    public void setShowEmptyGroups(boolean showEmptyGroups) {
        this.showEmptyGroups = showEmptyGroups;
    }
    public boolean isShowOfflineOverride() {
        return showOfflineOverride;
    }
    public void setShowOfflineOverride(boolean showOfflineOverride) {
        this.showOfflineOverride = showOfflineOverride;
    }
    /**
     * Returns only the stored value, whatever the state of showOfflineOverride.
     */
    public boolean isShowOffline() {
        return showOffline;
    }
    public void setShowOffline(boolean showOffline) {
        this.showOffline = showOffline;
    }
    public boolean isShowOfflineAccountsOverride() {
        return showOfflineAccountsOverride;
    }
    public void setShowOfflineAccountsOverride(boolean showOfflineAccountsOverride) {
        this.showOfflineAccountsOverride = showOfflineAccountsOverride;
    }
    public boolean isShowOfflineAccounts() {
        return showOfflineAccounts;
    }
    public void setShowOfflineAccounts(boolean showOfflineAccounts) {
        this.showOfflineAccounts = showOfflineAccounts;
    }
    public boolean isShowEmailAccountsOverride() {
        return showEmailAccountsOverride;
    }
    public void setShowEmailAccountsOverride(boolean showEmailAccountsOverride) {
        this.showEmailAccountsOverride = showEmailAccountsOverride;
    }
    public boolean isShowEmailAccounts() {
        return showEmailAccounts;
    }
    public void setShowEmailAccounts(boolean showEmailAccounts) {
        this.showEmailAccounts = showEmailAccounts;
    }
    public boolean isDisplayTypeOverride() {
        return displayTypeOverride;
    }
    public void setDisplayTypeOverride(boolean displayTypeOverride) {
        this.displayTypeOverride = displayTypeOverride;
    }
    /**
     * Returns the stored int as is, whether or not displayTypeOverride is set.
     */
    public int getDisplayType() {
        return displayType;
    }
    /**
     * Any int is accepted, including negatives.
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }
    /**
     * Defaults to true.
     */
    public boolean isShowZones() {
        return showZones;
    }
    public void setShowZones(boolean showZones) {
        this.showZones = showZones;
    }
    public boolean isAutoExpand() {
        return autoExpand;
    }
    /**
     * Stores the flag and nothing more; it triggers no refresh of any list.
     */
    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

}
