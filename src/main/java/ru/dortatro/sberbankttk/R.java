package ru.dortatro.sberbankttk;

/**
 * Class containing all the nested classes representing each resource type.
 */
public final class R {
  private R() {}

  /**
   * Colors used in XML.
   */
  public static final class color {
    public static final int black=0x7f050021;
    public static final int ic_launcher_background=0x7f05005f;    public static final int purple_200=0x7f050243;
    public static final int purple_500=0x7f050244;
    public static final int purple_700=0x7f050245;
    public static final int teal_200=0x7f050253;
    public static final int teal_700=0x7f050254;    public static final int white=0x7f05025a;  private color() {}}

  /**
   * Drawable used in XML.
   */
  public static final class drawable {
    public static final int ic_action_name=0x7f070065;
    public static final int ic_launcher_background=0x7f070068;    public static final int ic_launcher_foreground=0x7f070069;
    public static final int ic_stat_name=0x7f070071;  private drawable() {}}

  /**
   * IDs used in XML, Java or defined for assignment in XML.
   */
  public static final class id {
    /** The output textarea with logs */
    public static final int LogsArea=0x7f080005;
    /** Switches on or off the background service */
    public static final int switch1=0x7f0801a1;  private id() {}}

  /**
   * Layouts used in XML.
   */
  public static final class layout {
    /** Top level layout */
    public static final int activity_main=0x7f0b001c;  private layout() {}}

  /**
   * Mipmapped images used in XML.
   */
  public static final class mipmap {
    public static final int ic_launcher=0x7f0d0000;
    public static final int ic_launcher_foreground=0x7f0d0001;
    public static final int ic_launcher_round=0x7f0d0002;  private mipmap() {}}

  /**
   * Strings used in XML.
   */
  public static final class string {
    /** The application name */
    public static final int app_name=0x7f0f001c;  private string() {}}

  /**
   * Styles used in XML.
   */
  public static final class style {
    public static final int Theme_SberbankTTK=0x7f10025d;  private style() {}}

  /**
   * Additional XMLs
   */
  public static final class xml {
    public static final int backup_rules=0x7f120000;
    public static final int data_extraction_rules=0x7f120001;
    public static final int device_filter=0x7f120002;  private xml() {}}}
