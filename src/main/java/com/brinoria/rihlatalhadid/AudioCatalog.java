/*
 * Holds the fixed tables the audio code checks requests against: a set of accepted recitation
 * folder names, the 114 Arabic surah names in order, and the ayah count of each surah. valid()
 * bounds a surah and ayah pair by the AYAHS table. audioHost() gives the base address that ayah
 * file URLs are built on, and a system property can replace it.
 */
package com.brinoria.rihlatalhadid;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Surah names, ayah counts and the recitation folders that free listening accepts. */
public final class AudioCatalog {
    /**
     * Folder names are matched as exact whole strings. The set is wrapped unmodifiable, so callers
     * can test membership but cannot add folders.
     */
    public static final Set<String> READERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Husary_128kbps", "Ibrahim_Akhdar_32kbps",
            "Saood_ash-Shuraym_128kbps",
            "Minshawy_Murattal_128kbps", "MaherAlMuaiqly128kbps",
            "Alafasy_128kbps", "Yasser_Ad-Dussary_128kbps",
            "Abdullaah_3awwaad_Al-Juhaynee_128kbps",
            "Abdul_Basit_Murattal_192kbps", "Ghamadi_40kbps")));

    /** Arabic surah names; NAMES[0] is surah 1. */
    public static final String[] NAMES = {
            "الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام",
            "الأعراف", "الأنفال", "التوبة", "يونس", "هود", "يوسف",
            "الرعد", "إبراهيم", "الحجر", "النحل", "الإسراء", "الكهف",
            "مريم", "طه", "الأنبياء", "الحج", "المؤمنون", "النور",
            "الفرقان", "الشعراء", "النمل", "القصص", "العنكبوت", "الروم",
            "لقمان", "السجدة", "الأحزاب", "سبأ", "فاطر", "يس",
            "الصافات", "ص", "الزمر", "غافر", "فصلت", "الشورى",
            "الزخرف", "الدخان", "الجاثية", "الأحقاف", "محمد", "الفتح",
            "الحجرات", "ق", "الذاريات", "الطور", "النجم", "القمر",
            "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة",
            "الصف", "الجمعة", "المنافقون", "التغابن", "الطلاق", "التحريم",
            "الملك", "القلم", "الحاقة", "المعارج", "نوح", "الجن",
            "المزمل", "المدثر", "القيامة", "الإنسان", "المرسلات", "النبأ",
            "النازعات", "عبس", "التكوير", "الانفطار", "المطففين", "الانشقاق",
            "البروج", "الطارق", "الأعلى", "الغاشية", "الفجر", "البلد",
            "الشمس", "الليل", "الضحى", "الشرح", "التين", "العلق",
            "القدر", "البينة", "الزلزلة", "العاديات", "القارعة", "التكاثر",
            "العصر", "الهمزة", "الفيل", "قريش", "الماعون", "الكوثر",
            "الكافرون", "النصر", "المسد", "الإخلاص", "الفلق", "الناس"
    };

    /** Ayah count of each surah, Hafs; they add up to 6236. */
    private static final int[] AYAHS = {
            7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99,
            128, 111, 110, 98, 135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60,
            34, 30, 73, 54, 45, 83, 182, 88, 75, 85, 54, 53, 89, 59, 37,
            35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
            14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40,
            31, 50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19, 26, 30, 20,
            15, 21, 11, 8, 8, 19, 5, 8, 8, 11, 11, 8, 3, 9, 5,
            4, 7, 3, 6, 3, 5, 4, 5, 6
    };

    /**
     * The class only carries static tables and helpers and is never instantiated.
     */
    private AudioCatalog() {
    }

    public static boolean valid(int surah, int ayah) {
        // The surah range is checked before indexing, and && short-circuits, so AYAHS[surah - 1]
        // is never read out of bounds. For example, valid(1, 8) is false because AYAHS[0] is 7,
        // and valid(115, 1) stops at the second test.
        return surah >= 1 && surah <= AYAHS.length && ayah >= 1 && ayah <= AYAHS[surah - 1];
    }

    /**
     * The recitation host that ayah files are fetched and streamed from, as
     * "<host>/data/<folder>/<SSSAAA>.mp3". The system property rihlat.audio.host points it at
     * another address.
     */
    public static String audioHost() {
        // The property is read on each call rather than kept, so a test can set or clear it and
        // every later call sees the new host.
        return System.getProperty("rihlat.audio.host", "https://everyayah.com");
    }
}
