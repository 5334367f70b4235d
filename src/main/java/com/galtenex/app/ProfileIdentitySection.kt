package com.galtenex.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver lets these items lay out directly in the caller's Column instead of a
 * nested one.
 */
@Composable
internal fun ColumnScope.ProfileIdentitySection(
    editAvatarUrl: MutableState<String>,
    avatarUploading: MutableState<Boolean>,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    profileRequests: MutableState<List<ProfileChangeRequest>>,
    editName: MutableState<String>,
    editCity: MutableState<String>,
    editProfileType: MutableState<String>,
    editBio: MutableState<String>,
    profileSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    profileStatus: MutableState<String>,
    user: UserProfile,
    language: String,
    onSaveProfile: suspend (String, String, String, String, String, String) -> UserProfile,
) {
    // tx takes the language code and then one string each in German, English, Greek, Russian and
    // Chinese. Every label in these profile sections uses that order.
    Text(tx(language, "Identitaet", "Identity", "Ταυτότητα", "Личность", "身份"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Shows the stored user.avatarUrl rather than editAvatarUrl, so a fresh upload does not
        // appear here until it lands on the profile.
        Avatar(name = user.displayName, avatarUrl = user.avatarUrl)
        // weight(1f) gives the text column all the width left after the avatar and the 12dp gap,
        // so long translations wrap instead of pushing the row wider.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            Text(tx(language, "Profilbild", "Profile photo", "Φωτογραφία", "Фото профиля", "头像"), fontWeight = FontWeight.SemiBold)
            Text(
                tx(
                    language,
                    "Upload wird erst nach Admin-Freigabe sichtbar.",
                    "Upload becomes visible after admin approval.",
                    "Ορατό μετά από admin approval.",
                    "Станет видно после подтверждения админа.",
                    "管理员审核后显示。",
                ),
                color = GreekSubtle,
                fontSize = 12.sp,
            )
        }
    }
    // Only the first request with type "avatar" is shown; with none, no status line appears.
    // Statuses other than the three known values are shown raw and untranslated.
    profileRequests.value.firstOrNull { it.requestType == "avatar" }?.let { pending ->
        Text(
            when (pending.status) {
                "pending" -> tx(language, "Status: wartet auf Freigabe", "Status: waiting for approval", "Status: αναμονή έγκρισης", "Статус: ожидает подтверждения", "状态：等待审核")
                "approved" -> tx(language, "Status: freigegeben", "Status: approved", "Status: εγκρίθηκε", "Статус: подтверждено", "状态：已通过")
                "rejected" -> tx(language, "Status: abgelehnt", "Status: rejected", "Status: απορρίφθηκε", "Статус: отклонено", "状态：已拒绝")
                else -> "Status: ${pending.status}"
            },
            color = GreekMuted,
            fontSize = 12.sp,
        )
    }
    // Disabled while an upload runs so a second picker cannot be opened over the first one.
    OutlinedButton(
        onClick = { avatarPicker.launch("image/*") },
        enabled = !avatarUploading.value,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, CyprusLine),
    ) {
        // The spinner takes the icon's place only while the flag is true; the label stays, so the
        // button keeps its text during the upload.
        if (avatarUploading.value) {
            // The spinner is drawn in GreekBlue to show on the outlined button. The save button
            // further down uses white on its filled blue background.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = GreekBlue, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.PhotoCamera, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        Text(tx(language, "Foto hochladen/anderes Foto waehlen", "Upload photo/choose another photo", "Ανέβασμα/άλλη φωτογραφία", "Загрузить/выбрать другое фото", "上传/重新选择头像"))
    }
    // The name and city labels come from t by key rather than from inline tx strings. Each field
    // writes every keystroke into the caller's state, so the save button reads the values exactly
    // as typed.
    GlassTextField(t(language, "name"), editName.value, { editName.value = it })
    Spacer(Modifier.height(8.dp))
    GlassTextField(t(language, "city"), editCity.value, { editCity.value = it })
    Spacer(Modifier.height(8.dp))
    // The label is the fixed word "Bio" in every language, unlike the name and city fields.
    GlassTextField("Bio", editBio.value, { editBio.value = it })
    Spacer(Modifier.height(10.dp))
    // Disabled while profileSaving is true, which blocks a second save from starting before the
    // first finishes. editProfileType and editAvatarUrl have no input on this card, so saveProfile
    // gets whatever values they already hold.
    Button(
        onClick = {
            saveProfile(scope, profileSaving, onSaveProfile, language, editName, user, editCity, editProfileType, editBio, editAvatarUrl, profileStatus)
        },
        enabled = !profileSaving.value,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = GreekBlue,
            contentColor = Color.White,
        ),
        shape = RoundedCornerShape(8.dp),
    ) {
        // This uses the same swap as the upload button: a white spinner while profileSaving is
        // true and a check icon otherwise, with the label kept. The flag is only read here; this
        // section never sets it.
        if (profileSaving.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.Check, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        Text(tx(language, "Profil speichern", "Save profile", "Αποθήκευση προφίλ", "Сохранить профиль", "保存资料"))
    }
}
