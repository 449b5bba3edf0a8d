/*
 * Holds three adjustable HTTP client timeouts as boxed integers with defaults, read and replaced
 * through plain getters and setters.
 */
package org.aj.distribute.file.config;

public class HttpClientConfig {
    /**
     * Defaults multiply out to 10,000 here and 300,000 for write and read below.
     */
    private Integer connectTimeOut = 10 * 1000;

    private Integer writeTimeOut = 5 * 60 * 1000;

    private Integer readTimeOut = 5 * 60 * 1000;


    public Integer getConnectTimeOut() {
        return connectTimeOut;
    }

    /**
     * No check is made, so a null or negative value is stored as given and later returned
     * unchanged.
     */
    public void setConnectTimeOut(Integer connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public Integer getWriteTimeOut() {
        return writeTimeOut;
    }

    public void setWriteTimeOut(Integer writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
    }

    public Integer getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(Integer readTimeOut) {
        this.readTimeOut = readTimeOut;
    }
}
