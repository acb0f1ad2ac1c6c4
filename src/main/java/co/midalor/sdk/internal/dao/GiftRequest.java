/*
 * Holds one GIFT_REQUEST row, shaped exactly like Gift but kept in its own table by
 * GiftRequestDao.
 */
package co.midalor.sdk.internal.dao;

public class GiftRequest {

    private Long id;
    private String uuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
