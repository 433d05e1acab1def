/*
 * Holds one shared item in a form that can be serialized into an Intent. The constructor fixes the
 * title, text, link, subject and image, and of these only the image id can change later. The
 * detail fields and the Twitter action start as null and are filled through their setters by
 * whichever screen adds them. On the sharing side, TwitterModel.retweet reads the status id back
 * from this object.
 */
package com.zalsano.betonvereniging.studiedag.sharing;

import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;

import java.io.Serializable;

/**
 * What the share screen posts: the title, text, link and subject of an item, its image, the
 * details a details screen adds (contact, date, price, location, social pages, pdf), and for
 * Twitter what to do (a retweet of a status). Travels in an Intent, so the image is kept by its id
 * and url.
 */
public class ObjectToShare implements Serializable {

    /**
     * The id is fixed, so Java serialization still matches instances written before fields were
     * added; fields missing from the stream read back as null or 0.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String text;
    private String url;
    private String subject;
    /**
     * Without an image, imageId stays 0 and imageUrl stays null; readers should treat 0 as no
     * image.
     */
    private int imageId;
    private String imageUrl;

    /**
     * None of these is set by the constructor, so each is null until its setter runs.
     */
    private String email;
    private String phone;
    private String pdfUrl;
    private String contactPerson;
    private String linkedIn;
    private String twitter;
    private String facebook;
    private String price;
    private String date;
    private String location;

    /**
     * For a retweet, twitterStatusId supplies the tweet_id that TwitterModel.retweet posts, so it
     * must be set along with the action.
     */
    private TwitterModel.TwitterAction twitterAction;
    private String twitterStatusId;

    public ObjectToShare(String title, String text, String url, String subject, ImageModel image) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.subject = subject;
        // Only the id and url are copied, so the object keeps no reference to the ImageModel
        // itself.
        if (image != null) {
            this.imageId = image.getId();
            this.imageUrl = image.getUrl();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getSubject() {
        return subject;
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * The url is left as it is, so after this call imageId and imageUrl can name different images.
     */
    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Null for a plain tweet of the item.
     */
    public TwitterModel.TwitterAction getTwitterAction() {
        return twitterAction;
    }

    public void setTwitterAction(TwitterModel.TwitterAction twitterAction) {
        this.twitterAction = twitterAction;
    }

    public String getTwitterStatusId() {
        return twitterStatusId;
    }

    public void setTwitterStatusId(String twitterStatusId) {
        this.twitterStatusId = twitterStatusId;
    }
}
