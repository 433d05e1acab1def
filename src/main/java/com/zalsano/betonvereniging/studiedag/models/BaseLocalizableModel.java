package com.zalsano.betonvereniging.studiedag.models;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import java.util.Comparator;

/**
 * Base entity for localizable database objects.
 * Sub classes shall be annotated with DatabaseTable!
 */
public abstract class BaseLocalizableModel<T extends BaseLocalization> extends BaseDBModel {

  public static final String IMAGE_COLUMN = "image";
  /**
   * The column defaults to -1, the same value getImageId returns without an image;
   * foreignAutoCreate has ORMLite create the linked ImageModel row when saving.
   */
  @DatabaseField(columnName = IMAGE_COLUMN, foreign = true,
                 defaultValue = "-1", foreignAutoCreate = true,
                 foreignColumnName = BaseDBModel.ID_COLUMN)
  public ImageModel image;
  /**
   * Holds a link to the currently selected {@link BaseLocalization}
   */
  protected T currentLocalization;
  /**
   * Comparator to sort BaseLocalizableModels by their title alphabetically
   */
  public static final ByTitleComparator BY_TITLE_COMPARATOR = new ByTitleComparator();

  /**
   * Checks if the currentLocalization field needs to be updated and updates that if necessary.
   * Sub classes should call this method from the getTitle() method to ensure the currentLocalization
   * field is set to the correct localization.
   */
  protected void checkCurrentLocalization() {
    // Rescans only when nothing is cached or Global.currentLanguage changed. Without a match the
    // previous value, possibly null, is kept.
    if (currentLocalization == null || !currentLocalization.getLanguage().equals(Global.currentLanguage)) {
      if (getLocalizationFields() == null) {
        return;
      }
      for (T localization : getLocalizationFields()) {
        // The first localization in the matching language wins.
        if (localization.getLanguage().equals(Global.currentLanguage)) {
          currentLocalization = localization;
          break;
        }
      }
    }
  }

  public ImageModel getImage() {
    return image;
  }

  public int getImageId() {
    return image == null ? -1 : image.getId();
  }

  /**
   * Updates the current image linked to this object or creates an entry if the entity has none yet.
   */
  public void setImage(int image) {
    // A new ImageModel carries only the id for the foreign column; an existing one is reused with
    // its id replaced.
    if (this.image == null) {
      this.image = new ImageModel();
    }
    this.image.setId(image);
  }

  /**
   * Gets the ForeignCollection containing the localized fields belonging to this object.
   */
  public abstract ForeignCollection<T> getLocalizationFields();

  /**
   * Gets the title of this object in the active language
   *
   * @return String title in the correct language
   */
  public abstract String getTitle();

  /**
   * Can be used to perform a final check if the object is visible in the current language(s)
   *
   * @return true iff this object should be visible
   */
  public abstract boolean isVisible();

  /**
   * Use this comparator to sort BaseLocalizableModels by alphabetical title order.
   */
  public static class ByTitleComparator implements Comparator<BaseLocalizableModel> {

    @Override
    public int compare(BaseLocalizableModel lhs, BaseLocalizableModel rhs) {
      // Case-insensitive, so "apple" sorts before "Banana"; both titles must be non-null.
      return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
    }
  }
}
