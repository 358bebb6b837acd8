package com.rentatro.smarthome.beans.upgrade

/**
 * Reply of ApiService.checkUpgrage; no caller reads a field of it yet.
 */
class UpgrageResponse
