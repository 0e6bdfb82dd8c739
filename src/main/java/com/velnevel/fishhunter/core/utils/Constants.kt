/*
 * Fixed web addresses for help, documents, terms and the shop, plus the operation manual file name
 * for each supported language code.
 */
package com.velnevel.fishhunter.core.utils

const val FISHUNTER_FAQ_URL = "https://www.vendor.example/help-and-support/?stPage=guideListPage-1"

const val LOWRANCE_DOCUMENTS_PREFIX = "https://downloads.vendor.example/Software/Documents/"
const val LOWRANCE_DOCUMENTS_DOWNLOAD_URL = "https://www.vendor.example/downloads/"
const val TERMS_AND_CONDITIONS_URL = "https://www.vendor.example/privacypolicy/"
/**
 * Ends in url=, so a full document address has to be appended for the viewer to load it.
 */
const val GOOGLE_DRIVE_PDF_EMBED_PREFIX = "https://drive.google.com/viewerng/viewer?embedded=true&url="

const val FISHHUNTER_SHOP = "https://www.vendor.example/shop/castables/product-3d"

/**
 * Keys are language codes; get returns null for a code that is not listed, such as ja, so callers
 * need their own fallback.
 */
val FISHHUNTER_MANUAL_MAP: Map<String, String> = mapOf(
    "en" to "FishHunter-3D-PRO_OM_EN_988-12048-002_w.pdf",
    "de" to "FishHunter-3D-PRO_OM_DE_988-12049-002_w.pdf",
    "es" to "FishHunter-3D-PRO_OM_ES_988-12050-002_w.pdf",
    "fi" to "FishHunter-3D-PRO_OM_FI_988-12051-002_w.pdf",
    "fr" to "FishHunter-3D-PRO_OM_FR_988-12052-002_w.pdf",
    "it" to "FishHunter-3D-PRO_OM_IT_988-12053-002_w.pdf",
    "nl" to "FishHunter-3D-PRO_OM_NL_988-12054-002_w.pdf",
    "nb" to "FishHunter-3D-PRO_OM_NO_988-12055-002_w.pdf",
    "pt" to "FishHunter-3D-PRO_OM_PT_988-12056-002_w.pdf",
    "sv" to "FishHunter-3D-PRO_OM_SV_988-12057-002_w.pdf",
    "zh" to "FishHunter-3D-PRO_OM_ZH_988-12058-002_w.pdf"
)
