/*
 * Entity with only a row id, stored in the RESOURCES table.
 */
package co.midalor.sdk.internal.dao;

public class Resources {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
