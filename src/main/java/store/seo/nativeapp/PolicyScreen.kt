/*
 * Renders the store policy as one vertical column of fixed Arabic text: a bold title, then four
 * bold section headings, each followed by a paragraph, covering orders and payment, delivery,
 * exchanges and returns, and privacy.
 */
package store.seo.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every Text is a direct child of the same Column, so the 14 dp gap separates headings and
 * paragraphs alike.
 */
@Composable fun StorePolicy(english: Boolean){Column(verticalArrangement=Arrangement.spacedBy(14.dp)){
Text("سياسة S\u00C9O Store",fontSize=24.sp,fontWeight=FontWeight.Bold)
// Headings use 18 sp bold, below the 24 sp title; paragraphs set no size and keep the surrounding
// default style.
Text("الطلبات والدفع",fontSize=18.sp,fontWeight=FontWeight.Bold)
Text("الدفع متاح عند الاستلام فقط. راجع المنتجات وعنوان التوصيل ورقم الموبايل قبل إرسال الطلب. تقدر تتابع حالة طلبك من داخل التطبيق.")
Text("التوصيل",fontSize=18.sp,fontWeight=FontWeight.Bold)
Text("رسوم التوصيل على العميل، وبتتأكد من قيمتها مع خدمة العملاء. لو محتاج تعرف منطقة التوصيل أو الميعاد، تواصل مع خدمة العملاء. بنستخدم عنوان التوصيل ورقم الموبايل المسجلين في طلبك للتواصل معاك وتنفيذ التوصيل.")
Text("الاستبدال والاسترجاع",fontSize=18.sp,fontWeight=FontWeight.Bold)
Text("المتجر لا يقبل الاستبدال أو الاسترجاع، مع عدم الإخلال بحقوق المستهلك المقررة قانوناً. لو استلمت منتج معيب أو غير اللي طلبته، تواصل مع خدمة العملاء واذكر رقم الطلب وتفاصيل المشكلة.")
Text("الخصوصية",fontSize=18.sp,fontWeight=FontWeight.Bold)
Text("بنستخدم الإيميل لإنشاء الحساب وتسجيل الدخول، والاسم ورقم الموبايل وعناوين التوصيل ومحتوى الطلب لتنفيذه ومتابعته. رسائلك لخدمة العملاء بتستخدم للرد على استفسارك. لو فعّلت إشعارات العروض، التطبيق بيسجل رمز الجهاز لإرسال الإشعارات، وتقدر توقفها من الإعدادات. التطبيق لا يجمع بيانات بطاقات دفع لأن الدفع الإلكتروني غير متاح.")}}
