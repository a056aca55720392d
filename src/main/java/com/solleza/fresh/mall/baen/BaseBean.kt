/*
 * Serializable root of the app's beans, letting them travel in Intent extras.
 */
package com.solleza.fresh.mall.baen

import java.io.Serializable

open class BaseBean : Serializable
