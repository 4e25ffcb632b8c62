/*
 * Extends GiftInfo with a private game_id and a directly accessible name field.
 */
package com.quatalio.gamehelp.bean;

public class GiftDetailInfo extends GiftInfo {
    private int game_id;
    public String name;
}
