package clinic.vikgram.shell;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034165;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_stat_call = 2131165277;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131558428;

    public static int call_channel = 2131558429;

    public static int call_notification = 2131558430;

    public static int call_notification_text = 2131558438;

    public static int message_channel = 2131558439;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_VikGram = 2131624202;

    private style() {
    }
  }
}
