/*
 * Carries a generic message as three strings (content, image name and info link), each with a
 * getter and setter and no validation.
 */
package com.velnevel.fishhunter.data;

public class GenericMessageData {
    /**
     * All three fields start as empty strings, so the getters return "" rather than null until a
     * setter stores something else; a setter can still store null.
     */
    private String genericMessageContent = "";
    private String genericMessageImageName = "";
    private String genericMessageInfoLink = "";

    public String getGenericMessageContent() {
        return genericMessageContent;
    }

    public void setGenericMessageContent(String genericMessageContent) {
        this.genericMessageContent = genericMessageContent;
    }

    public String getGenericMessageImageName() {
        return genericMessageImageName;
    }

    public void setGenericMessageImageName(String genericMessageImageName) {
        this.genericMessageImageName = genericMessageImageName;
    }

    public String getGenericMessageInfoLink() {
        return genericMessageInfoLink;
    }

    public void setGenericMessageInfoLink(String genericMessageInfoLink) {
        this.genericMessageInfoLink = genericMessageInfoLink;
    }
}
