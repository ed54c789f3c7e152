package com.tortaria.reader;

public final class R {

    private R() {
    }

    public static final class id {
        public static int siteEntry = 0x7f0801b8;
        public static int btnToc = 0x7f08006f;
        public static int btnLsLoose = 0x7f080066;
        public static int btnThemeDay = 0x7f08006c;
        public static int readerRoot = 0x7f08018a;
        public static int webview = 0x7f080224;
        public static int emptyHint = 0x7f0800be;
        public static int menuStub = 0x7f080126;
        public static int menuContainer = 0x7f080123;
        public static int progressText = 0x7f080185;
        public static int progressSeek = 0x7f080184;
        public static int btnPrev = 0x7f08006b;
        public static int fontSeek = 0x7f0800d3;
        public static int btnNotes = 0x7f08006a;
        public static int tocList = 0x7f080202;
        public static int tocTitle = 0x7f080206;
        public static int tocCounter = 0x7f0801ff;
        public static int tocDivider = 0x7f080200;
        public static int resumeProgress = 0x7f08018e;
        public static int tocClose = 0x7f0801fe;
        public static int brightSeek = 0x7f080063;
        public static int brightnessLabel = 0x7f080064;
        public static int btnImmersive = 0x7f080065;
        public static int btnLsNormal = 0x7f080067;
        public static int btnLsTight = 0x7f080068;
        public static int btnNext = 0x7f080069;
        public static int btnThemeNight = 0x7f08006d;
        public static int btnThemeSepia = 0x7f08006e;
        public static int chapterList = 0x7f08007d;
        public static int itemDot = 0x7f0800f6;
        public static int itemPreview = 0x7f0800f7;
        public static int itemProgress = 0x7f0800f8;
        public static int itemTitle = 0x7f0800f9;
        public static int menuDivider = 0x7f080124;
        public static int menuPanel = 0x7f080125;
        public static int nextHint = 0x7f080153;
        public static int nextHintText = 0x7f080154;
        public static int resumeTitle = 0x7f08018f;
        public static int tocChapterMark = 0x7f0801fc;
        public static int tocChapterTitle = 0x7f0801fd;
        public static int tocHeaderName = 0x7f080201;
        public static int tocOverlay = 0x7f080203;
        public static int tocPanel = 0x7f080204;
        public static int tocScrim = 0x7f080205;
        public static int toolbar = 0x7f080208;
        public static int volumeEmblem = 0x7f080222;
        public static int volumeTitle = 0x7f080223;

        private id() {
        }
    }

    public static final class string {
        public static int site_entry = 0x7f0f00be;
        public static int site_entry_hint = 0x7f0f00bf;
        public static int site_url = 0x7f0f00c1;
        public static int site_unavailable = 0x7f0f00c0;
        public static int toc = 0x7f0f00c8;
        public static int resume_reading = 0x7f0f00b7;
        public static int next_chapter = 0x7f0f00a9;
        public static int next_hint = 0x7f0f00aa;
        public static int no_chapters = 0x7f0f00ab;
        public static int prev_chapter = 0x7f0f00b5;
        public static int toc_counter = 0x7f0f00c9;
        public static int theme = 0x7f0f00c4;
        public static int theme_day = 0x7f0f00c5;
        public static int theme_sepia = 0x7f0f00c7;
        public static int font_down = 0x7f0f003a;
        public static int line_spacing = 0x7f0f0041;
        public static int font_up = 0x7f0f003b;
        public static int resume_progress = 0x7f0f00b6;
        public static int app_name = 0x7f0f001c;
        public static int back = 0x7f0f001e;
        public static int book_slogan = 0x7f0f001f;
        public static int brightness = 0x7f0f0026;
        public static int chapter_counter = 0x7f0f002e;
        public static int immersive_off = 0x7f0f003e;
        public static int immersive_on = 0x7f0f003f;
        public static int ls_loose = 0x7f0f0042;
        public static int ls_normal = 0x7f0f0043;
        public static int ls_tight = 0x7f0f0044;
        public static int notes_off = 0x7f0f00ad;
        public static int notes_on = 0x7f0f00ae;
        public static int theme_night = 0x7f0f00c6;
        public static int toc_reading = 0x7f0f00ca;

        private string() {
        }
    }

    public static final class color {
        public static int mist_teal = 0x7f0502b7;
        public static int gold_soft = 0x7f05005e;
        public static int on_paper = 0x7f0502f1;
        public static int gold = 0x7f05005d;
        public static int ink_deep = 0x7f050061;
        public static int ink_teal = 0x7f050062;
        public static int paper = 0x7f0502f2;
        public static int paper_dim = 0x7f0502f3;
        public static int scrim = 0x7f0502ff;
        public static int transparent = 0x7f05030c;
        public static int vermillion = 0x7f05030d;

        private color() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_reader = 0x7f0b001d;
        public static int reader_menu_panel = 0x7f0b0081;
        public static int item_resume = 0x7f0b0034;
        public static int item_footer = 0x7f0b0033;
        public static int item_chapter = 0x7f0b0032;
        public static int item_toc_chapter = 0x7f0b0035;
        public static int item_toc_header = 0x7f0b0036;
        public static int item_volume = 0x7f0b0037;

        private layout() {
        }
    }

    public static final class drawable {
        public static int bg_cover_frame = 0x7f070079;
        public static int bg_cover_gradient = 0x7f07007a;
        public static int bg_seal = 0x7f07007d;
        public static int bg_moon = 0x7f07007b;
        public static int bg_paper_tile = 0x7f07007c;
        public static int hero_cover = 0x7f07008b;
        public static int ic_back = 0x7f07008e;
        public static int ic_book = 0x7f07008f;
        public static int ic_mountains = 0x7f07009c;
        public static int ic_ornament = 0x7f0700a1;
        public static int paper_day_tile = 0x7f0700eb;
        public static int paper_sepia_tile = 0x7f0700ec;
        public static int volume_emblem_1 = 0x7f0700f1;
        public static int volume_emblem_2 = 0x7f0700f2;
        public static int volume_emblem_3 = 0x7f0700f3;
        public static int volume_emblem_4 = 0x7f0700f4;
        public static int volume_emblem_5 = 0x7f0700f5;
        public static int volume_emblem_6 = 0x7f0700f6;
        public static int volume_emblem_7 = 0x7f0700f7;
        public static int volume_emblem_8 = 0x7f0700f8;
        public static int volume_ink = 0x7f0700f9;

        private drawable() {
        }
    }

    public static final class style {
        public static int SealBadge = 0x7f100177;
        public static int CoverTitle = 0x7f100123;
        public static int ReaderChip = 0x7f100165;
        public static int TextAppearance_ReaderSubtitle = 0x7f10022b;
        public static int TextAppearance_ReaderTitle = 0x7f10022c;
        public static int Theme_TortariaReader = 0x7f100296;
        public static int Theme_TortariaReader_Reader = 0x7f100297;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }
}
