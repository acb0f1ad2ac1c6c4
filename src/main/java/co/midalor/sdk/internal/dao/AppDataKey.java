/*
 * Holds one APP_DATA_KEY row: a key string and four flags, which AppDataKeyDao reads and writes as
 * 0/1 columns.
 */
package co.midalor.sdk.internal.dao;

public class AppDataKey {

    private Long id;
    private String key;
    /**
     * Each flag has three states. Null comes from a NULL column and is not the same as false.
     */
    private Boolean selected;
    private Boolean rejected;
    private Boolean unresolved;
    private Boolean lastSelected;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getRejected() {
        return rejected;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public Boolean getUnresolved() {
        return unresolved;
    }

    public void setUnresolved(Boolean unresolved) {
        this.unresolved = unresolved;
    }

    public Boolean getLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(Boolean lastSelected) {
        this.lastSelected = lastSelected;
    }
}
