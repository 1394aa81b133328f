/*
 * Builds, checks and edits a structured delivery address held in a JSONObject. Each edit goes
 * through put, which copies the object, sets one key, rebuilds the "address" summary with
 * addressDetails and hands the copy to onChange, so the caller must pass that copy back in as
 * value. Governorate and city choices come from a bundled JSON array whose entries carry name_ar,
 * name_en and subregions, and the Arabic name is the value that gets stored.
 */
package store.seo.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Street goes in unlabelled; blank building, floor or landmark entries are dropped. For example,
 * street "Nile St" with floor "3" gives "Nile St، الدور 3".
 */
fun addressDetails(a:JSONObject):String {
 val parts=arrayOf(
  a.optString("street").trim(),
  a.optString("building").trim().takeIf{it.isNotEmpty()}?.let{"عمارة $it"}.orEmpty(),
  a.optString("floor").trim().takeIf{it.isNotEmpty()}?.let{"الدور $it"}.orEmpty(),
  a.optString("landmark").trim().takeIf{it.isNotEmpty()}?.let{"علامة مميزة: $it"}.orEmpty()
 ); return parts.filter(String::isNotEmpty).joinToString("، ")}

/**
 * Landmark is optional and checked only through the 500-character cap on the whole summary;
 * governorate only has to be non-blank.
 */
fun structuredAddressValid(a:JSONObject):Boolean=
 a.optString("street").trim().length in 2..160 &&
 a.optString("building").trim().length in 1..40 &&
 a.optString("floor").trim().length in 1..40 &&
 a.optString("governorate").isNotBlank() &&
 a.optString("city").trim().length in 2..100 &&
 addressDetails(a).length<=500

private fun t(english:Boolean,ar:String,en:String)=if(english) en else ar
/**
 * The stored value is always the Arabic name, and only the label shown to the user switches
 * language.
 */
private fun item(o:JSONObject,english:Boolean)=o.getString("name_ar") to (if(english)o.getString("name_en") else o.getString("name_ar"))
private fun put(a:JSONObject,send:(JSONObject)->Unit,key:String,value:String){
 // Copying through toString leaves the caller's object unchanged until onChange delivers the new
 // one.
 val next=JSONObject(a.toString())
 // keep the old free-text address once before the structured fields start replacing it
 if(a.optString("street").isBlank()&&a.optString("address").isNotBlank()&&!a.has("legacy_address")) next.put("legacy_address",a.optString("address"))
 // The summary is computed from next, so it already includes the value just set.
 next.put(key,value); next.put("address",addressDetails(next)); send(next)
}

@Composable
fun StructuredAddressFields(value:JSONObject,english:Boolean,busy:Boolean,onChange:(JSONObject)->Unit){
 val ctx=LocalContext.current
 val data=remember{JSONArray(ctx.assets.open("egypt.json").bufferedReader().use{it.readText()})}
 val govs=(0 until data.length()).map{data.getJSONObject(it)}
 val govOptions=govs.map{item(it,english)}
 val gov=value.optString("governorate")
 val selectedGov=govs.firstOrNull{it.optString("name_ar")==gov}
 val cities=selectedGov?.optJSONArray("subregions") ?: JSONArray()
 val citiesList=(0 until cities.length()).map{cities.getJSONObject(it)}
 val cityOptions=citiesList.map{item(it,english)}
 val cityExists=citiesList.any{it.optString("name_ar")==value.optString("city")}
 // Keyed on gov, so picking a new governorate recomputes the flag; it starts true when a saved
 // city is not in that governorate's list.
 var other by remember(gov){mutableStateOf(value.optString("city").isNotEmpty()&&!cityExists)}
 // This path sets the keys directly rather than through put.
 CheckoutChoice(t(english,"المحافظة","Governorate"),gov,govOptions,!busy){ onChange(JSONObject(value.toString()).put("governorate",it).put("city","")) }
 val city=if(other) "other" else value.optString("city")
 // Stays disabled until the governorate matches a list entry; choosing "other" clears city so it
 // can be typed in below.
 CheckoutChoice(t(english,"المدينة / المنطقة","City / area"),city,cityOptions+listOf("other" to t(english,"مدينة / قرية تانية","Other city / village")),!busy&&selectedGov!=null){ sel->
  other=sel=="other"; put(value,onChange,"city",if(other)"" else sel)
 }
 if(other) AccountInput(t(english,"اسم المدينة / القرية","City / village name"),value.optString("city"),{put(value,onChange,"city",it.take(100))},busy)
 // The old free-text address stays visible until a street is entered.
 if(value.optString("street").isBlank()&&(value.optString("legacy_address").isNotBlank()||value.optString("address").isNotBlank())) Text(t(english,"العنوان القديم (محفوظ بدون تغيير): ","Existing address (kept unchanged): ")+value.optString("legacy_address").ifEmpty{value.optString("address")},fontSize=12.sp)
 AccountInput(t(english,"اسم الشارع","Street name"),value.optString("street"),{put(value,onChange,"street",it.take(160))},busy)
 AccountInput(t(english,"رقم العمارة","Building number"),value.optString("building"),{put(value,onChange,"building",it.take(40))},busy)
 AccountInput(t(english,"الدور","Floor"),value.optString("floor"),{put(value,onChange,"floor",it.take(40))},busy)
 AccountInput(t(english,"علامة مميزة، اختياري","Landmark, optional"),value.optString("landmark"),{put(value,onChange,"landmark",it.take(160))},busy)
 Text(t(english,"اكتب أرضي لو الدور أرضي.","Enter Ground for the ground floor."),fontSize=12.sp)
}
