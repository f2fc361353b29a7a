/*
 * Groups abstract base classes that each extend the SDK activity base of the matching kind, so an
 * app can subclass, for example, ZentaniaActivities.ListActivity instead of the SDK class
 * directly. The nested Sherlock group maps its four names onto the same bases as the plain
 * Activity, FragmentActivity, ListActivity and ExpandableListActivity entries.
 */
package com.zentania.sdk;

/**
 * Holder of the Zentania base classes for several Android activity types.
 * This class cannot be instantiated.
 */
public class ZentaniaActivities {

    /**
     * The private constructor keeps the holder from being instantiated, so only its nested classes
     * are used.
     */
    private ZentaniaActivities(){
    }

    public static abstract class Activity extends com.zentania.sdk.SdkActivity {}

    public static abstract class ActivityGroup extends com.zentania.sdk.SdkActivityGroup {}

    public static abstract class TabActivity extends com.zentania.sdk.ZentaniaTabActivity {}

    public static abstract class ListActivity extends com.zentania.sdk.ZentaniaListActivity {}

    public static abstract class ExpandableListActivity extends com.zentania.sdk.ZentaniaExpandableActivity {}

    public static abstract class FragmentActivity extends com.zentania.sdk.ZentaniaFragmentActivity {}
    
    public static abstract class NativeActivity extends com.zentania.sdk.ZentaniaNativeActivity {}

    public static abstract class AppCompatActivity extends com.zentania.sdk.ZentaniaAppCompatActivity {}

    public static abstract class ActionBarActivity extends com.zentania.sdk.SdkActionBarActivity {}

    /**
     * Sherlock is abstract and has only a private constructor, so it too serves purely as a
     * namespace for its nested classes.
     */
    public static abstract class Sherlock {

        private Sherlock() {

        }

        public static abstract class SherlockActivity extends com.zentania.sdk.SdkActivity {}

        public static abstract class SherlockFragmentActivity extends com.zentania.sdk.ZentaniaFragmentActivity {}

        public static abstract class SherlockListActivity extends com.zentania.sdk.ZentaniaListActivity {}

        public static abstract class SherlockExpandableListActivity extends com.zentania.sdk.ZentaniaExpandableActivity {}

    }
    
}
