package com.melrato.keybutler.ota.controller;

/**
 * The pages that want to hear of changes while they are shown. CoreDB.RefreshUI reads them.
 */
public class Controllers {
    /** The event list while its view exists, else null. */
    public static EventListController eventList;
}
