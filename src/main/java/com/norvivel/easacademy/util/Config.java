/*
 * A subclass of AppContextUtils that adds nothing of its own.
 */
package com.norvivel.easacademy.util;

import com.dallania.config.AppContextUtils;

public class Config extends AppContextUtils {
}
