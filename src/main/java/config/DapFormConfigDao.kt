package config

import com.quarivo.mobilepro.dap.store.DapDatabase

/** The forms' settings, as the app's other screens reach them; this module calls none of its queries. */
class DapFormConfigDao(private val database: DapDatabase)
