package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMenuBinding
import com.fenletec.toschit.mindmappingtool.destroyTeamMapKey
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.registerLoginHandlerForFragment
import com.fenletec.toschit.mindmappingtool.signOut
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore

class OnlineMenuFragment : Fragment() {
    lateinit var navigation: NavController
    lateinit var activity: AppCompatActivity
    lateinit var currentContext: Context
    var deepLink: Uri? = null
    var maxUserInTeamMap = 1
    private var loadingState = 0
    private var lastMapOpenActionTime =
        0L // the last time a map-open action was triggered
    var isLoggingOut =
        false // while true, logoutSaveToast shows no toasts
    private var notAvailableFeatureReason = ""
    private var notAvailableFeatureString = ""
    var allOfflineMaps =
        arrayListOf<String>() // this Arraylist contains all user's offline maps
    private val existingOwnTeamMapKeys =
        mutableListOf<String>() // a list holding all own Team Map Keys
    private val existingOwnPrivateMapBackupKeys =
        mutableListOf<String>() // a list holding all own private map backup keys
    private var excludingMapTokenFromIsNotEncrypted = ""
    private var fileSizeOfBackupsMap = hashMapOf<String, Long>()
    lateinit var binding
            : FragmentOnlineMenuBinding

    private var eventListener: ValueEventListener? =
        null    // is needed for logout to remove event listener from database
    val firestoreInstance =
        FirebaseFirestore.getInstance()                // database references to the firestore db
    val database =
        FirebaseDatabase.getInstance()                // database references to the firebase DB
    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is created; registering later throws. The team map key is destroyed before the
     * online maps are reloaded.
     */
    val mapCloseResultLauncher = registerForActivityResult(       // runs after a started map activity returns
        ActivityResultContracts.StartActivityForResult()
    ) {
        destroyTeamMapKey()
        loadOwnOnlineMapsFiles() // reload the own online maps
    }

    /**
     * A null text is ignored instead of showing an empty toast.
     */
    private fun logoutSaveToast(text: String?, duration: Int) {
        if (!isLoggingOut && text != null) { // no toasts are shown while logging out
            Toast.makeText(currentContext, text, duration).show()
        }
    }

    /**
     * Resolves the string resource first, so the same logout check applies.
     */
    private fun logoutSaveToast(text: Int, duration: Int) {
        logoutSaveToast(currentContext.getString(text), duration)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        binding = FragmentOnlineMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lateinit fields are first set here, so calling logoutSaveToast or logout before
        // onViewCreated throws UninitializedPropertyAccessException.
        activity = requireActivity() as AppCompatActivity
        currentContext = requireContext()
        navigation = view.findNavController()
        registerLoginHandlerForFragment(activity, this)

        initOnlineMenu()
    }

    // Shows the online menu options
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // These items must already be in the menu, because findItem returns null for a missing id
        // and setting isVisible on it throws.
        menu.findItem(R.id.OnlineLogoutOption).isVisible = true
        menu.findItem(R.id.changeOnlineVisibilityStatus).isVisible = true
        menu.findItem(R.id.downloadAllPrivateMaps).isVisible = true
        menu.findItem(R.id.show_licenses).isVisible = false

        menu.findItem(R.id.privacyPolice).isVisible = true
        menu.findItem(R.id.OnlineLogoutOption).isVisible = true
        menu.findItem(R.id.changeOnlineVisibilityStatus).isVisible = true
        menu.findItem(R.id.downloadAllPrivateMaps).isVisible = true
    }

    private fun logout() {
        // remove Firebase Listener if exists
        if (eventListener != null) {
            // Runs before signOut so the path is still built from the signed-in user's uid.
            FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}").removeEventListener(eventListener!!)
        }

        signOut(activity)
        navigation.navigate(R.id.offlineMapsMenu)
    }

    companion object {
        var deepLinkUsed = 0L
    }
}
