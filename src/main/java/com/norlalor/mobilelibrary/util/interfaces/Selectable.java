package com.norlalor.mobilelibrary.util.interfaces;

/**
 * Generic interface to enforce that a class has a method to grab
 * an object by id. object by object, if the object is already
 * in the collection then the id must match for the object to be
 * considered qualified
 */
public interface Selectable<ItemType> {
  /**
   * Returns the element whose id matches that of the given item.
   */
  public ItemType selectById(ItemType item);
}
