/*
 * Builds the reminders settings screen: onCreateView inflates the view binding, creates the
 * SettingsStore and applies the chosen font to the root view. Activity-result launchers are
 * created as field initializers, so they are registered while the fragment is constructed, before
 * it starts. The notification-permission callback reads settings, so it must only fire after
 * onCreateView has assigned it. The owner image and audio pickers hand the chosen URI to
 * RemoteSettingsUi and then rebind its views so they show the new file.
 */
package com.elmetia.app.ui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentRemindersBinding
import com.elmetia.app.remind.ClipPreview
import com.elmetia.app.remind.ReminderWorker

class RemindersFragment : Fragment() {

    private var _b: FragmentRemindersBinding? = null
    /**
     * Throws IllegalStateException whenever _b is null, which is before onCreateView and after the
     * binding is released, so asynchronous callbacks check _b first.
     */
    private val b get() = checkNotNull(_b)
    /**
     * Assigned in onCreateView, and reading it before then throws.
     */
    internal lateinit var settings: SettingsStore
    private val catViews = HashMap<String, CheckBox>() // معرّف الفئة -> مربع تفعيلها
    private var allCatIds: List<String> = emptyList()

    // معاينة الصوت
    private var player: MediaPlayer? = null
    private var clipPreview: ClipPreview? = null

    // لوحة اختيار نوع التذكير
    private var voicePanelId: Int = 0
    private var panelVoiceGroup: LinearLayout? = null
    private var panelVoiceMale: TextView? = null
    private var panelVoiceFemale: TextView? = null
    private var panelGenderMale: TextView? = null
    private var panelGenderFemale: TextView? = null
    private var panelNote: TextView? = null
    private var panelTypeValue: TextView? = null

    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                // The disabled flag is saved and the scheduled work is cancelled before
                // refreshState, so the redrawn screen shows reminders as off.
                settings.remindersEnabled = false
                ReminderWorker.cancel(requireContext())
                Toast.makeText(
                    requireContext(),
                    "بدون إذن الإشعارات لن تصلك التذكيرات، التذكير متوقف",
                    Toast.LENGTH_LONG
                ).show()
                refreshState()
            }
        }

    // إعدادات المالك: اختيار الصورة والصوت
    private val ownerImagePick =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val ctx = context ?: return@registerForActivityResult
            // uri is null when the user cancels the picker. The _b check stops b from throwing if
            // the view was destroyed in the meantime.
            if (uri != null && _b != null) { RemoteSettingsUi.onImagePicked(ctx, uri); RemoteSettingsUi.bind(ctx,
                b.remoteEnabled, b.remoteStatus, b.remoteOwnerBox,
                { launchOwnerImagePick() }, { launchOwnerAudioPick() }, false) }
        }
    private val ownerAudioPick =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val ctx = context ?: return@registerForActivityResult
            if (uri != null && _b != null) { RemoteSettingsUi.onAudioPicked(ctx, uri); RemoteSettingsUi.bind(ctx,
                b.remoteEnabled, b.remoteStatus, b.remoteOwnerBox,
                { launchOwnerImagePick() }, { launchOwnerAudioPick() }, false) }
        }
    internal fun launchOwnerImagePick() { ownerImagePick.launch(arrayOf("image/*")) }
    internal fun launchOwnerAudioPick() { ownerAudioPick.launch(arrayOf("audio/*")) }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned view itself.
        _b = FragmentRemindersBinding.inflate(inflater, container, false)
        settings = SettingsStore(requireContext())
        applyChosenFont(b.root)
        return b.root
    }

}
