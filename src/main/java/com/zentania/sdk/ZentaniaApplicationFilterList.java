package com.zentania.sdk;

/**
 * ZentaniaApplicationFilterLists store application filters applied to a mini app.
 * Each ZentaniaApplicationFilterList is a white list or a black list and can contain several application filters.
 * This class is abstract and should not be instantiated directly.
 * @see ZentaniaPersistentMiniApp#setFilterList(ZentaniaApplicationFilterList)
 */
abstract public class ZentaniaApplicationFilterList extends BrowserFilter {

    /**
     * Names accepted by addFilter for contextual targets. ZentaniaHomeMiniApp white-lists
     * CONTEXTUAL_HOME_SCREEN.
     */
    public static final String CONTEXTUAL_BROWSER = "Browser Application";
    public static final String CONTEXTUAL_HOME_SCREEN = "Home Activity";
    public static final String CONTEXTUAL_MY_APPLICATION = "My Application";

    private static final long serialVersionUID = -5260823084594555785L;

    /**
     * Only delegates to the base method, keeping addFilter public on this type.
     */
    @Override
    public void addFilter(String filter) {

        super.addFilter(filter);

    }

    /**
     * ZentaniaApplicationFilterList with the mode set to white list.
     * @see BrowserFilter#addFilter(String)
     */
    final static public class WhiteList extends ZentaniaApplicationFilterList {

        private static final long serialVersionUID = -2613432491030398893L;

        public WhiteList() {

            // Mode 1 marks a white list. Copies made by ZentaniaMiniApp and setFilterList carry the
            // mode over.
            mode = FilterMode.MODE_WHITE_LIST;

        }

    }

    /**
     * ZentaniaApplicationFilterList with the mode set to black list.
     * @see BrowserFilter#addFilter(String)
     */
    final static public class BlackList extends ZentaniaApplicationFilterList {

        private static final long serialVersionUID = -2613432491030398893L;

        public BlackList() {

            // Mode 2 marks a black list.
            mode = FilterMode.MODE_BLACK_LIST;

        }

    }

}
