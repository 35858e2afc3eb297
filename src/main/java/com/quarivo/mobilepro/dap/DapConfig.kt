package com.quarivo.mobilepro.dap

/** The module's settings: the address of the upload server. */
class DapConfig(val serverUrl: String)

/** The module's usage counters, as the app's other screens reach them; this module calls none of them. */
class DapAnalytics

/** Finds the module's services for the app's other screens; this module calls none of its members. */
class DapLocator
