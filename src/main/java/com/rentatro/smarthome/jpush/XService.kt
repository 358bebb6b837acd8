/*
 * A subclass of JPush's JCommonService that adds no overrides, so all its behaviour is inherited.
 */
package com.rentatro.smarthome.jpush

import cn.jpush.android.service.JCommonService

class XService : JCommonService() {

}
