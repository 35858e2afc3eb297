package dao

import com.quarivo.mobilepro.dap.store.DapDatabase

/** The store's tables, as the app's other screens reach them; this module calls none of their queries. */
class DapTableDao(private val database: DapDatabase)

class DapFormTableDao(private val database: DapDatabase)
