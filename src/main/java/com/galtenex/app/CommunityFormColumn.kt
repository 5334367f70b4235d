/*
 * Renders a group-creation form inside a Column: a localized heading and hint, text fields for
 * title, description, city and category, a public/closed choice and a full-width create button.
 * Every form value lives in a MutableState owned by the caller, so edits write straight back into
 * it and the caller can read or reset it. A click runs onCreateClick, which sets saving before
 * launching createCommunityGroup in the given scope with the same states. The button stays
 * disabled while saving is true.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be called from a Column's content lambda.
 */
@Composable
fun ColumnScope.CommunityFormColumn(
  language: String,
  scope: CoroutineScope,
  onCreateGroup: suspend (String, String, String, String, String) -> CommunityGroup,
  user: UserProfile,
  groups: MutableState<List<CommunityGroup>>,
  status: MutableState<String>,
  title: MutableState<String>,
  description: MutableState<String>,
  city: MutableState<String>,
  category: MutableState<String>,
  visibility: MutableState<String>,
  saving: MutableState<Boolean>
) {
  Text(
    tx(language, "Gruppe erstellen", "Create group", "Δημιουργία ομάδας", "Создать группу", "创建群组"),
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold
  )
  Text(
    tx(language, "Gruppen bekommen automatisch einen Gruppenchat und koennen oeffentlich oder geschlossen sein.", "Groups automatically receive a group chat and can be public or closed.", "Οι ομάδες παίρνουν αυτόματα group chat και μπορούν να είναι δημόσιες ή κλειστές.", "Группы автоматически получают чат и могут быть публичными или закрытыми.", "群组会自动获得群聊，可公开或封闭。"),
    color = GreekSubtle
  )
  GlassTextField(tx(language, "Titel", "Title", "Τίτλος", "Название", "标题"), title.value, { title.value = it })
  Spacer(Modifier.height(8.dp))
  GlassTextField(tx(language, "Beschreibung", "Description", "Περιγραφή", "Описание", "描述"), description.value, { description.value = it })
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // Each Box takes weight 1f, so city and category split the row width evenly; the city label is
    // looked up by key through t, while the other labels pass all five translations to tx.
    Box(Modifier.weight(1f)) { GlassTextField(t(language, "city"), city.value, { city.value = it }) }
    Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Kategorie", "Category", "Κατηγορία", "Категория", "分类"), category.value, { category.value = it }) }
  }
  Spacer(Modifier.height(8.dp))
  // Each pair holds the stored value and its display label, so visibility always receives the
  // plain "public" or "closed" string, never the translated text.
  ChoiceRow(
    listOf("public" to visibilityLabel("public", language), "closed" to visibilityLabel("closed", language)),
    visibility.value
  ) { visibility.value = it }
  Spacer(Modifier.height(10.dp))
  // onCreateClick runs during composition and only builds the click lambda; nothing is created
  // until the button is pressed.
  Button(
    onClick = onCreateClick(
      scope,
      saving,
      onCreateGroup,
      language,
      title,
      description,
      city,
      user,
      category,
      visibility,
      groups,
      status
    ),
    modifier = Modifier.fillMaxWidth(),
    enabled = !saving.value,
    shape = RoundedCornerShape(8.dp),
    colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)
  ) {
    CommunityButtonContent(language, saving)
  }
}

// Marks the form as saving, then creates the group in the background.
private fun onCreateClick(
  scope: CoroutineScope,
  saving: MutableState<Boolean>,
  onCreateGroup: suspend (String, String, String, String, String) -> CommunityGroup,
  language: String,
  title: MutableState<String>,
  description: MutableState<String>,
  city: MutableState<String>,
  user: UserProfile,
  category: MutableState<String>,
  visibility: MutableState<String>,
  groups: MutableState<List<CommunityGroup>>,
  status: MutableState<String>
): () -> Unit = {
  saving.value = true
  scope.launch {
    // The states are passed as objects rather than their current values, so createCommunityGroup
    // reads the field contents when the coroutine runs and can write to groups, status and saving.
    // Saving was set before launch, so the button is already disabled when the next recomposition
    // happens.
    createCommunityGroup(
      onCreateGroup = onCreateGroup,
      language = language,
      title = title,
      description = description,
      city = city,
      user = user,
      category = category,
      visibility = visibility,
      groups = groups,
      status = status,
      saving = saving
    )
  }
}
