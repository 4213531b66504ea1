package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Report of one allocation run: its type and app, a status ("1" = no errors, "0" = errors) and
 * the messages the allocation wrote into it.
 */
public class AllocReport {

    private final String type;
    private final String appnum;
    private String status;
    private final List<String> messages = new ArrayList<>();

    public AllocReport(String type, String appnum) {
        this.type = type;
        this.appnum = appnum;
    }

    public String getType() {
        return type;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
