// Stand-in for the host program's running application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
