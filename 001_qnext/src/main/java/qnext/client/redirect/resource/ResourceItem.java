/*
 * Holds the bookkeeping for one resource request: a random request ID, the resource and server
 * request IDs, requester and zone, start and finish times, size, MIME type, property options, a
 * numeric status, and byte-range and progress counters. Items are equal and hash by request ID
 * alone, so two items with the same ID match in sets and maps whatever their other fields hold.
 * Items sort by start time through compareTo.
 */
package qnext.client.redirect.resource;

import java.util.Date;
import java.util.UUID;

public class ResourceItem implements Comparable {
    private String requestID;
    private String resID;
    private Date startTime;
    private Date finishTime;
    /**
     * Size starts at zero rather than null, though setSize accepts null.
     */
    private Long size = new Long(0);
    private boolean isDownload;
    private String serverRequestUUID;
    private int requestorUID;
    private int zoneID;
    private boolean recurseProperties;
    private String mimeType;
    private String resTransformProps;
    private String resPropsFilter;
    /**
     * Set to 200 by the two-argument constructor; the copy constructor takes the source's value.
     */
    private int status;
    /**
     * fromByte 0 and toByte -1 are the initial range values, and nothing in this class interprets
     * them.
     */
    private int fromByte = 0;
    private int toByte = -1;
    /**
     * This class only stores the count; whoever calls setTotalSent keeps it current.
     */
    private long totalSent = 0;
    /**
     * Boxed and null until set, so an unset segment bound stays distinct from 0.
     */
    private Integer segmentStart = null;
    private Integer segmentEnd = null;
    private boolean ranged = false;

    public boolean isRanged() {
        return ranged;
    }

    public void setRanged(boolean ranged) {
        this.ranged = ranged;
    }

    public Integer getSegmentStart() {
        return segmentStart;
    }

    public void setSegmentStart(Integer segmentStart) {
        this.segmentStart = segmentStart;
    }

    public Integer getSegmentEnd() {
        return segmentEnd;
    }

    public void setSegmentEnd(Integer segmentEnd) {
        this.segmentEnd = segmentEnd;
    }

    public long getTotalSent() {
        return totalSent;
    }

    public void setTotalSent(long totalSent) {
        this.totalSent = totalSent;
    }

    public int getFromByte() {
        return fromByte;
    }

    public void setFromByte(int fromByte) {
        this.fromByte = fromByte;
    }

    public int getToByte() {
        return toByte;
    }

    public void setToByte(int toByte) {
        this.toByte = toByte;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Copies the identity, timing, size, request-option and status fields, including requestID, so
     * the copy is equal to the source and shares its Date objects. fromByte, toByte, totalSent,
     * the segment bounds and ranged are not copied and keep their initial values.
     */
    public ResourceItem(ResourceItem copyMe) {
        this.requestID = copyMe.requestID;
        this.resID = copyMe.resID;
        this.startTime = copyMe.startTime;
        this.finishTime = copyMe.finishTime;
        this.size = copyMe.size;
        this.isDownload = copyMe.isDownload;
        this.serverRequestUUID = copyMe.serverRequestUUID;
        this.requestorUID = copyMe.requestorUID;
        this.zoneID = copyMe.zoneID;
        this.recurseProperties = copyMe.recurseProperties;
        this.mimeType = copyMe.mimeType;
        this.resTransformProps = copyMe.resTransformProps;
        this.resPropsFilter = copyMe.resPropsFilter;
        this.status = copyMe.status;
    }

    public String getResPropsFilter() {
        return resPropsFilter;
    }

    public void setResPropsFilter(String resPropsFilter) {
        this.resPropsFilter = resPropsFilter;
    }

    public String getResTransformProps() {
        return resTransformProps;
    }

    public void setResTransformProps(String resTransformProps) {
        this.resTransformProps = resTransformProps;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isRecurseProperties() {
        return recurseProperties;
    }

    public void setRecurseProperties(boolean recurseProperties) {
        this.recurseProperties = recurseProperties;
    }

    public int getZoneID() {
        return zoneID;
    }

    public void setZoneID(int zoneID) {
        this.zoneID = zoneID;
    }

    public int getRequestorUID() {
        return requestorUID;
    }

    public void setRequestorUID(int requestorUID) {
        this.requestorUID = requestorUID;
    }

    public String getServerRequestUUID() {
        return this.serverRequestUUID;
    }

    public void setServerRequestUUID(String serverRequestUUID) {
        this.serverRequestUUID = serverRequestUUID;
    }

    public String getRequestID() {
        return this.requestID;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getResID() {
        return this.resID;
    }

    public void setResID(String resID) {
        this.resID = resID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Each call draws a new random UUID for requestID, so two items for the same resId are still
     * unequal. startTime is set to the moment of construction.
     */
    public ResourceItem(String resId, boolean isDownload) {
        this.requestID = UUID.randomUUID().toString();
        this.resID = resId;
        this.startTime = new Date();
        this.isDownload = isDownload;
        this.status = 200;
    }

    /**
     * Orders by start time, with a null start sorting before any set one. Passing an object that
     * is not a ResourceItem throws ClassCastException.
     */
    public int compareTo(Object obj) {
        if (obj == null) {
            return 1;
        }

        ResourceItem item = (ResourceItem) obj;
        // Two null start times count as a tie.
        if (item.getStartTime() == null && getStartTime() == null) {
            return 0;
        } else if (item.getStartTime() == null && getStartTime() != null) {
            return 1;
        } else if (item.getStartTime() != null && getStartTime() == null) {
            return -1;
        } else {
            long difference = this.getStartTime().getTime() - item.getStartTime().getTime();
            // Only the sign of the millisecond difference is returned. For example, 1,000 ms apart
            // gives 1.
            return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
        }
    }


    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    @Override
    public String toString() {
        // The segment bounds and the ranged flag are left out of this text.
        return "ResourceItem{" +
                "requestID='" + requestID + '\'' +
                ", resID='" + resID + '\'' +
                ", startTime=" + startTime +
                ", finishTime=" + finishTime +
                ", size=" + size +
                ", isDownload=" + isDownload +
                ", serverRequestUUID='" + serverRequestUUID + '\'' +
                ", requestorUID=" + requestorUID +
                ", zoneID=" + zoneID +
                ", recurseProperties=" + recurseProperties +
                ", mimeType='" + mimeType + '\'' +
                ", resTransformProps='" + resTransformProps + '\'' +
                ", resPropsFilter='" + resPropsFilter + '\'' +
                ", status=" + status +
                ", fromByte=" + fromByte +
                ", toByte=" + toByte +
                ", totalSent=" + totalSent +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResourceItem that = (ResourceItem) o;

        // Two null request IDs count as equal, matching hashCode's 0 for null.
        if (requestID != null ? !requestID.equals(that.requestID) : that.requestID != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return requestID != null ? requestID.hashCode() : 0;
    }
}
