/*
 * Translates Persian user-facing labels into English or Turkish using one fixed in-memory table
 * keyed by the exact Persian text. Callers pass the Persian label together with the active
 * AppLanguage to t. Persian returns the input untouched, and the other two languages read one half
 * of the matching pair. When no entry exists, t falls back to the Persian text. The table is built
 * once, when the object is first accessed, and nothing here ever changes it afterwards, so calls
 * need no ordering or setup.
 */
package com.jalvirio.driver.core

/**
 * Centralized multilingual string table. Every user-visible label is keyed by its
 * Persian source string; lookups switch on [AppLanguage] and fall back to the Persian text.
 */
object Strings {

    /**
     * In each value pair the first element is the English text and the second is the Turkish text;
     * t relies on exactly that position. Keys are matched by exact string equality, so a caller's
     * label must match character for character, including zero-width non-joiners inside words,
     * trailing colons and spacing. A label that differs in any such detail silently shows Persian
     * in every language instead of failing. If the same key were listed twice, mapOf keeps only
     * the last pair. Both translations may be identical, as with the unit abbreviation entry, and
     * that needs no special handling. Supporting a third target language would mean replacing Pair
     * with a wider value type and updating every branch of t.
     */
    private val catalog: Map<String, Pair<String, String>> = mapOf(
// ---- Brand & navigation ----
"سامانه حمل بار" to Pair("Freight Dispatch", "Y\u00fck Sevkiyat"),
"پنل راننده" to Pair("Driver App", "S\u00fcr\u00fcc\u00fc Paneli"),
"پیشنهادها" to Pair("Offers", "Teklifler"),
"پروفایل" to Pair("Profile", "Profil"),
"درخواست‌ها" to Pair("Requests", "Talepler"),
"اعلان‌ها" to Pair("Notices", "Bildirimler"),
"خروج" to Pair("Sign out", "\u00c7\u0131k\u0131\u015f"),
// ---- Login ----
"ورود راننده" to Pair("Driver Sign In", "S\u00fcr\u00fcc\u00fc Giri\u015fi"),
"پذیرش دعوت شرکت" to Pair("Accept Company Invite", "\u015eirket Davetini Kabul Et"),
"شماره موبایل" to Pair("Mobile Number", "Cep Telefonu"),
"ادامه ورود" to Pair("Continue", "Devam Et"),
"دریافت کد ورود" to Pair("Get Verification Code", "Do\u011frulama Kodu Al"),
"کد ورود" to Pair("Verification Code", "Do\u011frulama Kodu"),
"ورود به سامانه" to Pair("Sign In", "Giri\u015f Yap"),
"ویرایش شماره موبایل" to Pair("Edit mobile number", "Numaray\u0131 d\u00fczenle"),
"کد توافق‌شدهٔ پایلوت را وارد کنید." to Pair("Enter the agreed pilot code.", "Anla\u015f\u0131lan pilot kodunu girin."),
"کد فرستاده‌شده به موبایل را وارد کنید." to Pair("Enter the SMS verification code.", "SMS ile g\u00f6nderilen kodu girin."),
// ---- Status labels ----
"آماده دریافت بار" to Pair("Available for loads", "Y\u00fck almaya haz\u0131r"),
"دریافت پیشنهاد خاموش" to Pair("Offers paused", "Teklifler kapal\u0131"),
"جاری" to Pair("Current", "G\u00fcncel"),
"سابقه" to Pair("History", "Ge\u00e7mi\u015f"),
"همه" to Pair("All", "T\u00fcm\u00fc"),
"پیشنهاد تازه" to Pair("New offer", "Yeni teklif"),
"منتظر تأیید" to Pair("Awaiting review", "Onay bekliyor"),
"بار قطعی" to Pair("Confirmed", "Kesinle\u015fen"),
// ---- Actions ----
"پذیرش شرایط بار" to Pair("Accept Load Terms", "Y\u00fck Ko\u015fullar\u0131n\u0131 Kabul Et"),
"رد پیشنهاد" to Pair("Decline", "Reddet"),
"انصراف از پذیرش" to Pair("Withdraw", "Vazge\u00e7"),
"درخواست اتمام" to Pair("Request Completion", "Tamamlama \u0130ste"),
"درخواست لغو" to Pair("Request Cancel", "\u0130ptal \u0130ste"),
"انصراف از درخواست" to Pair("Withdraw Request", "Talepten Vazge\u00e7"),
"مشاهده درخواست‌ها" to Pair("View Requests", "Talepleri G\u00f6r"),
"تماس با مبدأ" to Pair("Call Origin", "Y\u00fcklemeyi Ara"),
"تماس با مقصد" to Pair("Call Destination", "Var\u0131\u015f\u0131 Ara"),
"مسیر بارگیری" to Pair("Navigate Pickup", "Y\u00fckleme Rotas\u0131"),
"مسیر تخلیه" to Pair("Navigate Drop-off", "Bo\u015faltma Rotas\u0131"),
"انتخاب مسیریاب" to Pair("Choose Navigation App", "Navigasyon Uygulamas\u0131 Se\u00e7"),
"مسیریاب نشان" to Pair("Neshan Navigation", "Neshan Navigasyon"),
"نقشه و مسیریاب بلد" to Pair("Balad Maps", "Balad Harita"),
"گوگل مپ" to Pair("Google Maps", "Google Haritalar"),
"مراحل زندهٔ سفر" to Pair("Live Trip Milestones", "Canl\u0131 Sefer A\u015famalar\u0131"),
"در مسیر بارگیری" to Pair("En route to pickup", "Y\u00fcklemeye gidiyor"),
"بارگیری شد" to Pair("Loaded", "Y\u00fcklendi"),
"عبور از مرز" to Pair("Border crossed", "S\u0131n\u0131rdan ge\u00e7ildi"),
"رسید به مقصد" to Pair("Arrived at destination", "Var\u0131\u015fa ula\u015ft\u0131"),
"تخلیه شد" to Pair("Unloaded", "Bo\u015falt\u0131ld\u0131"),
"ثبت مرحله:" to Pair("Record stage:", "A\u015famay\u0131 kaydet:"),
"مدارک بار و رسید تخلیه" to Pair("Documents & POD", "Belgeler ve Teslim Makbuzu"),
"بارنامه" to Pair("Waybill", "\u0130rsaliye"),
"مدرک CMR / گمرکی" to Pair("CMR / Customs", "CMR / G\u00fcmr\u00fck"),
"رسید تخلیه (POD)" to Pair("Delivery Receipt (POD)", "Teslim Makbuzu"),
"رسید واریز کرایه" to Pair("Payment Receipt", "\u00d6deme Makbuzu"),
"انتخاب عکس از گالری" to Pair("Pick Photo", "Foto\u011fraf Se\u00e7"),
"وضعیت پرداخت کرایه" to Pair("Fare Payment Status", "Navlun \u00d6deme Durumu"),
"در انتظار پرداخت" to Pair("Unpaid", "\u00d6deme bekleniyor"),
"پیش‌پرداخت ثبت شد" to Pair("Advance paid", "\u00d6n \u00f6deme yap\u0131ld\u0131"),
"تسویه کامل شد" to Pair("Settled", "\u00d6deme tamamland\u0131"),
// ---- Misc ----
"تومان" to Pair("Toman", "Toman"),
"ریال" to Pair("Rial", "Riyal"),
"کیلوگرم" to Pair("kg", "kg"),
"پیشنهاد جاری وجود ندارد" to Pair("No active offers", "Aktif teklif yok"),
"پیشنهادهای جدید به محض ارسال به‌صورت آنی نمایش داده می‌شوند." to Pair("New offers appear here in real time.", "Yeni teklifler anl\u0131k olarak burada g\u00f6r\u00fcn\u00fcr."),
"اطلاعات راننده و خودرو" to Pair("Driver & Vehicle Profile", "S\u00fcr\u00fcc\u00fc ve Ara\u00e7 Bilgileri"),
"نام و نام خانوادگی" to Pair("Full Name", "Ad Soyad"),
"شهر فعلی" to Pair("Current City", "Mevcut \u015eehir"),
"نوع خودرو" to Pair("Vehicle Type", "Ara\u00e7 T\u00fcr\u00fc"),
"پلاک" to Pair("Plate Number", "Plaka"),
"ظرفیت (کیلوگرم)" to Pair("Capacity (kg)", "Kapasite (kg)"),
"مسیرهای ترجیحی (اختیاری)" to Pair("Preferred Corridors (optional)", "Tercih Edilen G\u00fczergahlar"),
"ثبت برای بررسی شرکت" to Pair("Save for Company Review", "\u015eirket Onay\u0131na G\u00f6nder"),
"اطلاعات برای بررسی شرکت ثبت شد." to Pair("Profile submitted for company review.", "Bilgiler \u015firket onay\u0131na g\u00f6nderildi."),
"تأیید" to Pair("Confirm", "Onayla"),
"انصراف" to Pair("Cancel", "Vazge\u00e7"),
"بستن" to Pair("Close", "Kapat"),
"علت درخواست" to Pair("Reason", "Neden"),
"اتصال زنده" to Pair("Live", "Canl\u0131"),
"تازه‌سازی" to Pair("Refresh", "Yenile"),
"منتظر پاسخ راننده" to Pair("Awaiting response", "Yan\u0131t bekleniyor"),
"منتظر تأیید شرکت" to Pair("Awaiting company", "\u015eirket onay\u0131 bekliyor"),
"تخصیص قطعی" to Pair("Confirmed", "Kesinle\u015fti"),
"بسته‌شده" to Pair("Closed", "Kapand\u0131"),
"لغوشده" to Pair("Cancelled", "\u0130ptal edildi"),
"رد راننده" to Pair("Declined", "Reddedildi"),
"انصراف راننده" to Pair("Withdrawn", "Vazge\u00e7ildi"),
"منتظر بررسی" to Pair("Pending", "Bekliyor"),
"تأیید شده" to Pair("Approved", "Onayland\u0131"),
"رد شده" to Pair("Rejected", "Reddedildi"),
"بسته‌شده با پایان تخصیص" to Pair("Superseded", "Atama ile kapand\u0131"),
"درخواستی ثبت نشده است" to Pair("No requests yet", "Hen\u00fcz talep yok"),
"اعلانی ثبت نشده است" to Pair("No notices yet", "Hen\u00fcz bildirim yok"),
"مهلت پاسخ" to Pair("Time left", "Kalan s\u00fcre"),
"مهلت بررسی شرکت" to Pair("Company review time", "\u015eirket onay s\u00fcresi"),
"مهلت تمام شد" to Pair("Expired", "S\u00fcre doldu"),
"شرایط بار را می‌پذیرید؟ تخصیص پس از تأیید شرکت قطعی می‌شود." to Pair("Accept load terms? Assignment is final after company approval.", "Y\u00fck ko\u015fullar\u0131n\u0131 kabul ediyor musunuz? Kesinle\u015fme \u015firket onay\u0131ndad\u0131r."),
"آیا از این درخواست انصراف می‌دهید؟" to Pair("Withdraw this pending request?", "Bu talepten vazge\u00e7mek istiyor musunuz?"),
"توضیح اختیاری" to Pair("Optional note", "\u0130ste\u011fe ba\u011fl\u0131 not"),
"پیگیری:" to Pair("Ref:", "Ref:"),
"درخواست اتمام ثبت شده و منتظر بررسی شرکت است." to Pair("Completion request awaiting company review.", "Tamamlama talebi \u015firket onay\u0131 bekliyor."),
"درخواست لغو ثبت شده و منتظر بررسی شرکت است." to Pair("Cancellation request awaiting company review.", "\u0130ptal talebi \u015firket onay\u0131 bekliyor."),
"مبدأ" to Pair("Origin", "Y\u00fckleme"),
"مقصد" to Pair("Destination", "Var\u0131\u015f"),
"موقعیت تقریبی شهر" to Pair("Approximate city center", "Yakla\u015f\u0131k \u015fehir merkezi"),
"نمایش دو نقطه" to Pair("Fit route", "Rotay\u0131 s\u0131\u011fd\u0131r"),
"نمای کامل نقشه" to Pair("Full-screen map", "Tam ekran harita"),
"حالت آفلاین (نمایش آخرین اطلاعات ذخیره‌شده)" to Pair("Offline mode (showing last saved data)", "\u00c7evrimd\u0131\u015f\u0131 mod (son kay\u0131tl\u0131 veriler)"),
"آخرین همگام‌سازی:" to Pair("Last sync:", "Son e\u015fitleme:"),
"شرایط و جزئیات بار" to Pair("Load terms & details", "Y\u00fck ko\u015fullar\u0131 ve detaylar"),
"زمان بارگیری:" to Pair("Loading time:", "Y\u00fckleme zaman\u0131:"),
"شرایط پرداخت:" to Pair("Payment terms:", "\u00d6deme ko\u015fullar\u0131:"),
"شرایط مرزی:" to Pair("Border terms:", "S\u0131n\u0131r ko\u015fullar\u0131:"),
"تماس مبدأ:" to Pair("Origin contact:", "Y\u00fckleme ileti\u015fimi:"),
"تماس مقصد:" to Pair("Destination contact:", "Var\u0131\u015f ileti\u015fimi:"),
"مسئول:" to Pair("Payer:", "\u00d6deyen:"),
"شرکت حمل‌ونقل" to Pair("Freight company", "Nakliye \u015firketi"),
"فرستنده" to Pair("Sender", "G\u00f6nderici"),
"گیرنده" to Pair("Receiver", "Al\u0131c\u0131"),
"راننده" to Pair("Driver", "S\u00fcr\u00fcc\u00fc"),
"واریز بانکی" to Pair("Bank transfer", "Banka havalesi"),
"نقدی" to Pair("Cash", "Nakit"),
"پیش از بارگیری" to Pair("Before loading", "Y\u00fcklemeden \u00f6nce"),
"پس از بارگیری" to Pair("After loading", "Y\u00fcklemeden sonra"),
"پس از تخلیه" to Pair("After unloading", "Bo\u015faltmadan sonra"),
"روز پس از تخلیه" to Pair("days after unloading", "g\u00fcn bo\u015faltmadan sonra"),
"بارگیری" to Pair("Loading", "Y\u00fckleme"),
"تخلیه" to Pair("Unloading", "Bo\u015faltma"),
"عوارض" to Pair("Toll", "Ge\u00e7i\u015f \u00fccreti"),
"گمرک" to Pair("Customs", "G\u00fcmr\u00fck"),
"توقف" to Pair("Detention", "Bekleme"),
"سایر" to Pair("Other", "Di\u011fer"),
"پذیرش شما ثبت شده است؛ تا تأیید نهایی شرکت، تخصیص قطعی نیست." to Pair("Acceptance recorded; assignment is final once the company approves.", "Kabul\u00fcn\u00fcz kaydedildi; kesinle\u015fme \u015firket onay\u0131ndan sonrad\u0131r."),
"توضیح مدرک (اختیاری)" to Pair("Document note (optional)", "Belge notu (iste\u011fe ba\u011fl\u0131)"),
"عکس با دوربین" to Pair("Take Photo", "Foto\u011fraf \u00c7ek"),
"گالری / PDF" to Pair("Gallery / PDF", "Galeri / PDF"),
"نشانی کپی شد." to Pair("Address copied.", "Adres kopyaland\u0131."),
"شرکت پس از تغییر این اطلاعات، پروفایل را دوباره بررسی می‌کند." to Pair("The company will re-review your profile after any update.", "Bilgiler g\u00fcncellendi\u011finde \u015firket profilinizi yeniden inceler."),
)

/**
 * Resolves a label by choosing a branch on lang and, for non-Persian languages, doing a single
 * hash lookup in catalog. Worked example: t("خروج", AppLanguage.EN) finds the pair for that key
 * and returns its first element, "Sign out". With AppLanguage.TR the same lookup returns the
 * pair's second element instead. A label absent from the table, such as t("xyz", AppLanguage.EN),
 * returns "xyz" unchanged. The when is an expression with no else branch, so adding a constant to
 * AppLanguage stops this from compiling until a branch is written for it.
 */
fun t(faText: String, lang: AppLanguage): String =
when (lang) {
    // Persian skips the map entirely, so a Persian label shows correctly even with no catalog
    // entry, and the table never needs Persian values.
    AppLanguage.FA -> faText
    // On a miss, catalog[faText] is null, so ?.first yields null and the elvis operator returns
    // the Persian text; a missing English translation therefore degrades to Persian rather than
    // throwing.
    AppLanguage.EN -> catalog[faText]?.first ?: faText
    // Reads the second element of the pair, so a Turkish value placed in the first slot of an
    // entry would surface under English instead. On a miss the Persian text is returned, exactly
    // as in the English branch.
    AppLanguage.TR -> catalog[faText]?.second ?: faText
}
}
