/*
 * Shows a customer's saved delivery addresses as an editable list and builds the updated address
 * array that gets handed to onSave. Addresses are read from the profile JSON, and edits happen on
 * a draft JSONObject held in Compose state. Saving runs one of the helpers (upsert, make default,
 * remove) to build a new array of copied rows, then passes it to the suspend onSave inside a
 * coroutine. A busy flag disables the controls until that call finishes. The helpers never change
 * the input rows, and upsert and remove leave at least one default row whenever any rows remain.
 */
package store.seo.nativeapp

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The enabled flag only gates the buttons that start a change; Cancel, the checkbox and the dialog
 * buttons ignore it and depend on busy alone.
 */
@Composable fun CustomerAddressBook(profile: JSONObject, english:Boolean,enabled:Boolean,onSave: suspend (JSONArray)->Boolean) {
 val scope=rememberCoroutineScope(); val context=LocalContext.current
 // A missing or non-array delivery_addresses key falls back to an empty array, so the list renders
 // nothing and the first-draft path below applies.
 val addresses=profile.optJSONArray("delivery_addresses")?:JSONArray()
 val geography=remember{ JSONArray(context.assets.open("egypt.json").bufferedReader().use{it.readText()}) }
 // Without saved addresses, start with a draft prefilled from the profile.
 val draft=remember{mutableStateOf<JSONObject?>(if(addresses.length()==0) JSONObject().put("id",java.util.UUID.randomUUID().toString()).put("name",profile.optString("name")).put("phone",profile.optString("phone")).put("isDefault",true).put("legacy_address",profile.optString("address")) else null)}; val busy=remember{mutableStateOf(false)}
 // deleteId holds the id waiting for confirmation in the dialog, and null means no dialog is
 // shown.
 val message=remember{mutableStateOf("")}; val deleteId=remember{mutableStateOf<String?>(null)}
 // The draft is closed only when onSave reports true. A false result or any exception, building
 // the rows included, keeps it open for retry. The finally block always clears busy.
 fun save(next:()->JSONArray){busy.value=true; message.value="";scope.launch{try{if(onSave(next())){draft.value=null}else{message.value=pick(english,"العناوين ما اتحفظتش. حاول تاني.","Addresses were not saved. Please retry.")}}catch(_:Exception){message.value=pick(english,"العناوين ما اتحفظتش. حاول تاني.","Addresses were not saved. Please retry.")} finally{busy.value=false}}}
 Column(verticalArrangement=Arrangement.spacedBy(10.dp)){HorizontalDivider();Text(pick(english,"عناويني","My addresses"),fontSize=20.sp);Text(pick(english,"الاسم والموبايل من بياناتي.","Name and phone come from My details."),fontSize=12.sp)
 // Edit works on a copy of the row, with name and phone overwritten from the profile, so the saved
 // row always carries the current profile values.
 for(index in 0 until addresses.length()){val item=addresses.getJSONObject(index);Column(Modifier.fillMaxWidth().border(1.dp,MaterialTheme.colorScheme.outline).padding(12.dp),verticalArrangement=Arrangement.spacedBy(5.dp)){Text((item.optString("label").ifEmpty{item.optString("name")})+if(item.optBoolean("isDefault")) pick(english," · الافتراضي"," · Default") else "");Text(listOf(item.optString("governorate"),item.optString("city"),item.optString("address")).joinToString("، "),fontSize=13.sp);Row(verticalAlignment=Alignment.Top){TextButton(onClick={draft.value=JSONObject(item.toString()).put("name",profile.optString("name")).put("phone",profile.optString("phone"))},enabled=enabled&&!busy.value){Text(pick(english,"تعديل","Edit"))}
 // Make default goes straight to save without a draft; defaultAddress sets isDefault to true on
 // this id and false on every other row.
 TextButton(onClick={deleteId.value=item.optString("id")},enabled=enabled&&!busy.value){Text(pick(english,"حذف","Delete"))}}; if(!item.optBoolean("isDefault")) TextButton(onClick={save{defaultAddress(addresses,item.optString("id"))}},enabled=enabled&&!busy.value){Text(pick(english,"خليه الافتراضي","Make default"))}}}
 // The button is disabled at 10 rows, matching the limit that upsertAddress enforces. A new
 // address starts as the default only when the list is empty.
 if(draft.value==null) OutlinedButton(onClick={draft.value=JSONObject().put("id",java.util.UUID.randomUUID().toString()).put("label","").put("name",profile.optString("name")).put("phone",profile.optString("phone")).put("governorate","").put("city","").put("address","").put("isDefault",addresses.length()==0)},enabled=enabled&&!busy.value&&addresses.length()<10){Text(pick(english,"إضافة عنوان","Add address"))}
 // Each edit stores a fresh JSONObject copy rather than changing current, so the state holder gets
 // a new value and recomposes. Labels are cut to 80 characters.
 draft.value?.let{current->AccountInput(pick(english,"اسم العنوان، البيت أو الشغل","Address label, home or work"),current.optString("label"),{draft.value=JSONObject(current.toString()).put("label",it.take(80))},busy.value);StructuredAddressFields(current,english,busy.value){draft.value=it};Row(verticalAlignment=Alignment.Top){Checkbox(checked=current.optBoolean("isDefault"),onCheckedChange={draft.value=JSONObject(current.toString()).put("isDefault",it)},enabled=!busy.value);Text(pick(english,"العنوان الافتراضي","Default address"))};Row(verticalAlignment=Alignment.Top){Button(onClick={save{upsertAddress(addresses,current)}},enabled=enabled&&!busy.value&&validAddress(current)&&structuredAddressValid(current)){Text(pick(english,"حفظ العنوان","Save address"))};TextButton(onClick={draft.value=null},enabled=!busy.value){Text(pick(english,"إلغاء","Cancel"))}}}
 if(busy.value) LinearProgressIndicator(Modifier.fillMaxWidth()); if(message.value.isNotEmpty()) Text(message.value) }
 // deleteId is cleared before saving, so the dialog closes even if the save later fails.
 deleteId.value?.let{identifier->AlertDialog(onDismissRequest={deleteId.value=null},title={Text(pick(english,"تمسح العنوان ده؟","Delete this address?"))},confirmButton={TextButton(onClick={deleteId.value=null;save{removeAddress(addresses,identifier)}}){Text(pick(english,"حذف","Delete"))}},dismissButton={TextButton(onClick={deleteId.value=null}){Text(pick(english,"إلغاء","Cancel"))}})}
}
/**
 * Returns the English text when english is true and the Arabic text otherwise.
 */
private fun pick(english:Boolean,arabic:String,englishText:String)=if(english)englishText else arabic
/**
 * All lengths except the id's are checked after trimming; for example, a phone of " 0123456 "
 * trims to 7 characters and fails the 8..30 range.
 */
fun validAddress(a:JSONObject):Boolean=a.optString("id").isNotEmpty()&&a.optString("name").trim().length in 2..120&&a.optString("phone").trim().length in 8..30&&a.optString("governorate").isNotBlank()&&a.optString("city").trim().length in 2..100&&a.optString("address").trim().length in 4..500
/**
 * If no row has this id, every copy ends up with isDefault set to false.
 */
fun defaultAddress(rows:JSONArray,id:String):JSONArray{val output=JSONArray();for(index in 0 until rows.length()){val item=JSONObject(rows.getJSONObject(index).toString());output.put(item.put("isDefault",item.optString("id")==id))};return output}
/**
 * Removing the only default row promotes the first remaining row; for example, [A default, B] with
 * A removed gives [B default]. Removing the last row returns an empty array.
 */
fun removeAddress(rows:JSONArray,id:String):JSONArray{val output=JSONArray();for(index in 0 until rows.length()){val item=JSONObject(rows.getJSONObject(index).toString()); if(item.optString("id")!=id) output.put(item)}; if(output.length()>0&&(0 until output.length()).none{output.getJSONObject(it).optBoolean("isDefault")}) output.getJSONObject(0).put("isDefault",true);return output}
/**
 * A matching id is replaced in place, and otherwise the draft is appended. A require failure
 * throws IllegalArgumentException, which the catch in save turns into the retry message. When the
 * draft is not the default and no other row is, the first row becomes the default. For example,
 * unticking default on the only row [A] leaves A as the default.
 */
fun upsertAddress(rows:JSONArray,draft:JSONObject):JSONArray{require(validAddress(draft));val output=JSONArray();var replaced=false;for(index in 0 until rows.length()){val item=rows.getJSONObject(index);if(item.optString("id")==draft.optString("id")){output.put(JSONObject(draft.toString()));replaced=true}else output.put(JSONObject(item.toString()))};if(!replaced){require(output.length()<10);output.put(JSONObject(draft.toString()))};if(draft.optBoolean("isDefault"))return defaultAddress(output,draft.getString("id"));if((0 until output.length()).none{output.getJSONObject(it).optBoolean("isDefault")})output.getJSONObject(0).put("isDefault",true);return output}
