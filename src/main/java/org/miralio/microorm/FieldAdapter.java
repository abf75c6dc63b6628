/*
 * Base for mapping one reflected field of an object to database columns, writing its value into
 * ContentValues and reading it back from a Cursor.
 */
package org.miralio.microorm;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

abstract class FieldAdapter {

  final Field mField;

  FieldAdapter(Field field) {
    mField = field;
  }

  /**
   * Returned as an array, so one field can map to several columns.
   */
  public abstract String[] getColumnNames();

  public abstract void putToContentValues(Object object, ContentValues values)
      throws IllegalArgumentException, IllegalAccessException;

  public abstract void setValueFromCursor(Cursor cursor, Object object)
      throws IllegalArgumentException, IllegalAccessException;

}
