/*
 * Holds the outcome of an operation: a status code matching STATUS_OK or STATUS_ERROR, a
 * description, access groups and a lock-out expiration time.
 */
package pl.prinodex.cpgo.Media;

import java.util.List;

public class Result {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    private String statusDescription;
    private List<String> accessGroups;
    /**
     * Boxed, so it is null after the no-argument constructor; compare with equals or check for
     * null before unboxing to int.
     */
    private Integer status;
    /**
     * Defaults to 0 until set; no unit is fixed here.
     */
    private long lockOutExpirationTime;

    public Result(){}

    public Result(String statusDescription, Integer status){
        this.statusDescription = statusDescription;
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public long getLockOutExpirationTime() {
        return lockOutExpirationTime;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setAccessGroups(List<String> accessGroups) {
        this.accessGroups = accessGroups;
    }

    public Integer getStatus() {
        return status;
    }

    public List<String> getAccessGroups() {
        return accessGroups;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setLockOutExpirationTime(long lockOutExpirationTime) {
        this.lockOutExpirationTime = lockOutExpirationTime;
    }
}
