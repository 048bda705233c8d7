/*
 * Abstract database type that exposes a shared volatile instance field and a public lock object
 * beside it.
 */
package com.brarelix.saveit.features.stickles.data;

import unnamed.BaseDatabase;

public abstract class SticklesDatabase extends BaseDatabase {

    public static volatile SticklesDatabase instance;
    public static final Object lock = new Object();

}
