package dravedor.designer.utils;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

/**
 * GOTDom4jUtils under the designer's name.
 */
public class Dom4jUtils extends GOTDom4jUtils {
}
