package org.telnevo.app.config;

import java.io.Serializable;

import org.telnevo.app.utils.ConfigBean;

/**
 * One proxy server of a WFProxyConfig: its type ("HTTP", "HTTPS" or "SOCKS"), host and port (-1
 * when none was given).
 */
@ConfigBean
public class ProxyInfo implements Serializable {
    public static final long serialVersionUID = 1L;

    private String type;
    private String address;
    private int port;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
