package formlist

import androidx.lifecycle.ViewModel

/** The list screen's model: the form and the record chosen in the list. */
class ListViewModel : ViewModel() {

    private var selectedFormUid: String? = null
    private var selectedDataUid: String? = null

    val formUid: String?
        get() = selectedFormUid

    val dataUid: String?
        get() = selectedDataUid

    fun setFormUid(value: String) {
        selectedFormUid = value
    }

    fun setDataUid(value: String) {
        selectedDataUid = value
    }
}
