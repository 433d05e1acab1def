package com.zalsano.betonvereniging.studiedag.models.mainmodels;

/**
 * One value offered by the networking users filter (a company, position, expertise or sector)
 * and whether it is chosen. Not stored as such: the chosen values are kept as SavedUsersFilter
 * rows.
 */
public class UsersFilterModel {

    /**
     * What a filter value is compared with. SavedUsersFilter stores the constant name, so renaming
     * a constant breaks saved filters.
     */
    public enum Type {
        COMPANY,
        POSITION,
        EXPERTISE,
        SECTOR
    }

    private String title;
    private boolean checked;

    public UsersFilterModel(String title, boolean checked) {
        this.title = title;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
