package com.zalsano.betonvereniging.studiedag.models;

import android.net.Uri;

import java.util.HashSet;

/**
 * What a networking user fills in to register or to change their profile, as RegisterUserTask
 * sends it.
 */
public class RegistrationData {

  /**
   * How the data was gathered; RAW is typed in by the user in the register form.
   */
  public enum Type {
    RAW
  }

  private String name;
  private String code;
  private Type type;
  private String company;
  private String position;
  private String email;
  private Uri logoUri;
  private String firstName;
  private String lastName;
  private String nameInsertion;
  private String title;
  private String address;
  private String phone;
  private String webSite;
  private String sector;
  private String expertise;
  private String about;
  private String password;
  private boolean hidden;
  private int imageId;
  private boolean imageChanged;
  private HashSet<Integer> tagsIds;

  /**
   * @param name the full name: first name, insertion and last name
   */
  public RegistrationData(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The code an existing user logs in with instead of registering.
   */
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * The picture chosen for the profile, null for none.
   */
  public Uri getLogoUri() {
    return logoUri;
  }

  public void setLogoUri(Uri logoUri) {
    this.logoUri = logoUri;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getNameInsertion() {
    return nameInsertion;
  }

  public void setNameInsertion(String nameInsertion) {
    this.nameInsertion = nameInsertion;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getWebSite() {
    return webSite;
  }

  public void setWebSite(String webSite) {
    this.webSite = webSite;
  }

  public String getSector() {
    return sector;
  }

  public void setSector(String sector) {
    this.sector = sector;
  }

  public String getExpertise() {
    return expertise;
  }

  public void setExpertise(String expertise) {
    this.expertise = expertise;
  }

  public String getAbout() {
    return about;
  }

  public void setAbout(String about) {
    this.about = about;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Whether the user chose not to be shown in the users list.
   */
  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * The id of the current profile picture, sent again when the picture did not change.
   */
  public int getImageId() {
    return imageId;
  }

  public void setImageId(int imageId) {
    this.imageId = imageId;
  }

  public boolean isImageChanged() {
    return imageChanged;
  }

  public void setImageChanged(boolean imageChanged) {
    this.imageChanged = imageChanged;
  }

  /**
   * The ids of the tags the user picked for their profile.
   */
  public HashSet<Integer> getTagsIds() {
    return tagsIds;
  }

  public void setTagsIds(HashSet<Integer> tagsIds) {
    this.tagsIds = tagsIds;
  }
}
