/*
 * Declares HomeSource as a class with no properties or methods.
 */
package com.rentatro.smarthome.data

class HomeSource
