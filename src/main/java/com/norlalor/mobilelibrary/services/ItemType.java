/*
 * Enumerates the kinds of item the library handles, from call, delivery and weather logs to
 * photos, documents, inspections, meetings and change events.
 */
package com.norlalor.mobilelibrary.services;

public enum ItemType {
    ACCIDENT_LOG,
    CALL_LOG,
    CUSTOM_TOOL,
    INSPECTION,
    INSPECTION_ITEM,
    DAILY_LOG_NOTES,
    DELIVERY_LOG,
    DOCUMENT,
    DUMPSTER_LOG,
    EQUIPMENT_LOG,
    INSPECTION_LOG,
    LOCATION,
    MANPOWER_LOG,
    MARKUP,
    PHOTO,
    IMAGE_CATEGORY,
    PUNCH_LIST,
    QUANTITY_LOG,
    REVISION_LOG,
    RFI,
    SAFETY_LOG,
    SCHEDULE_LOG,
    TIME_CARD,
    VISITOR_LOG,
    WASTE_LOG,
    WEATHER_LOG,
    MEETING,

    CONSTRUCTION_LOG, VIEW_MEETING, CHANGE_EVENT, VIEW_INSPECTION,

}
