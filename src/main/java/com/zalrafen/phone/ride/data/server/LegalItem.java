/*
 * Describes one legal document entry: type text, URL, version and a requiresApproveFrom number,
 * with the type resolved to LegalType on every getLegalType call.
 */
package com.zalrafen.phone.ride.data.server;

public class LegalItem {

    public String type;
    public String url;
    /**
     * Plain int compared directly in equals; nothing here checks it against version.
     */
    public int requiresApproveFrom;
    public int version;

    public LegalType getLegalType() {
        return LegalType.typeByText(type);
    }

    public String getUrl() {
        return url;
    }

    public int getRequiresApproveFrom() {
        return requiresApproveFrom;
    }

    public int getVersion() {
        return version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRequiresApproveFrom(int requiresApproveFrom) {
        this.requiresApproveFrom = requiresApproveFrom;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LegalItem))
            return false;

        LegalItem compareLegal = (LegalItem) obj;

        // Unknown type texts all resolve to null and so match each other; the compared item's url
        // must be non-null.
        return  compareLegal.getLegalType() == getLegalType() &&
                compareLegal.getUrl().equals(getUrl()) &&
                compareLegal.requiresApproveFrom == requiresApproveFrom &&
                compareLegal.version == version;
    }

    @Override
    public int hashCode() {
        // Bitwise AND keeps equal items on equal hashes; type and url must be non-null here.
        return type.hashCode() & url.hashCode() & requiresApproveFrom & version;
    }
}
