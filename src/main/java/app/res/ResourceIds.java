/*
 * Holds static int values in one abstract holder class: a table of hand-written integer literals
 * named by letters with optional digit suffixes, followed by fields copied from the generated
 * R.drawable class. Nothing here has behavior; callers read the fields as ResourceIds.name. Every
 * field is set by a field initializer, and these run in textual order when the class is first
 * initialized. No field is final, so any code can reassign one at run time and every later reader
 * sees the new value instead of the initializer.
 */
package app.res;

import com.norvotix.dutch.R;

/* Raw Android resource ids. */
public abstract class ResourceIds
{
    /**
     * The single-letter uppercase fields run A through Z with strictly increasing values, from
     * 2131230892 at A to 2131230938 at Z. The steps are uneven: B is 2131230894, two above A,
     * while H jumps to 2131230920 from G's 2131230903. A value therefore cannot be worked out from
     * a letter's position and has to be read from its field. These are plain static fields, not
     * static final constants, so they are not constant expressions and cannot be used as case
     * labels in a switch.
     */
    public static int resourceIdA=2131230892;
    public static int resourceIdB=2131230894;
    public static int resourceIdC=2131230895;
    public static int resourceIdD=2131230896;
    public static int resourceIdE=2131230897;
    public static int resourceIdF=2131230898;
    public static int resourceIdG=2131230903;
    public static int resourceIdH=2131230920;
    public static int resourceIdI=2131230921;
    public static int resourceIdJ=2131230922;
    public static int resourceIdK=2131230923;
    public static int resourceIdL=2131230924;
    public static int resourceIdM=2131230925;
    public static int resourceIdN=2131230926;
    public static int resourceIdO=2131230927;
    public static int resourceIdP=2131230928;
    public static int resourceIdQ=2131230929;
    public static int resourceIdR=2131230930;
    public static int resourceIdS=2131230931;
    public static int resourceIdT=2131230932;
    public static int resourceIdU=2131230933;
    public static int resourceIdV=2131230934;
    public static int resourceIdW=2131230935;
    public static int resourceIdX=2131230936;
    public static int resourceIdY=2131230937;
    public static int resourceIdZ=2131230938;
    /**
     * The lowercase single-letter run sits directly below the uppercase one. lowerA starts at
     * 2131230844, lowerZ ends at 2131230891, and A continues at 2131230892. Across both runs the
     * lowercase letters come first, and no value repeats.
     */
    public static int resourceIdLowerA=2131230844;
    public static int resourceIdLowerB=2131230845;
    public static int resourceIdLowerC=2131230846;
    public static int resourceIdLowerD=2131230847;
    public static int resourceIdLowerE=2131230848;
    public static int resourceIdLowerF=2131230849;
    /**
     * Between lowerF (2131230849) and lowerG (2131230861), the eleven values 2131230850 through
     * 2131230860 are skipped. Code must not step from one letter's value to the next by adding 1.
     */
    public static int resourceIdLowerG=2131230861;
    public static int resourceIdLowerH=2131230868;
    public static int resourceIdLowerI=2131230870;
    public static int resourceIdLowerJ=2131230871;
    public static int resourceIdLowerK=2131230874;
    public static int resourceIdLowerL=2131230876;
    public static int resourceIdLowerM=2131230877;
    public static int resourceIdLowerN=2131230878;
    public static int resourceIdLowerO=2131230879;
    public static int resourceIdLowerP=2131230880;
    public static int resourceIdLowerQ=2131230881;
    public static int resourceIdLowerR=2131230882;
    public static int resourceIdLowerS=2131230883;
    public static int resourceIdLowerT=2131230884;
    public static int resourceIdLowerU=2131230885;
    public static int resourceIdLowerV=2131230886;
    public static int resourceIdLowerW=2131230887;
    public static int resourceIdLowerX=2131230889;
    public static int resourceIdLowerY=2131230890;
    public static int resourceIdLowerZ=2131230891;


    /**
     * In each suffixed group the value grows with the digit, for example A0 2131230990, A1
     * 2131231318, up to A4 2131231857. Fields with the same digit also grow from letter to letter,
     * so each digit forms its own band and the letter picks a place inside it. The uppercase
     * suffix-0 band spans 2131230990 (A0) to 2131231257 (Z0).
     */
    public static int resourceIdA0=2131230990;
    public static int resourceIdA1=2131231318;
    public static int resourceIdA2=2131231548;
    public static int resourceIdA3=2131231728;
    public static int resourceIdA4=2131231857;

    /**
     * Stepping from A to B adds different amounts in each band: 1 for suffix 0 (2131230990 to
     * 2131230991), 1 for suffix 1, 2 for suffix 2 (2131231548 to 2131231550), 1 for suffix 3 and 2
     * for suffix 4. No single offset maps one letter's group onto another.
     */
    public static int resourceIdB0=2131230991;
    public static int resourceIdB1=2131231319;
    public static int resourceIdB2=2131231550;
    public static int resourceIdB3=2131231729;
    public static int resourceIdB4=2131231859;

    public static int resourceIdC0=2131231036;
    public static int resourceIdC1=2131231320;
    public static int resourceIdC2=2131231551;
    public static int resourceIdC3=2131231732;
    public static int resourceIdC4=2131231863;

    public static int resourceIdD0=2131231038;
    public static int resourceIdD1=2131231321;
    public static int resourceIdD2=2131231552;
    public static int resourceIdD3=2131231733;
    public static int resourceIdD4=2131231868;
    
    public static int resourceIdE0=2131231081;
    public static int resourceIdE1=2131231322;
    public static int resourceIdE2=2131231553;
    public static int resourceIdE3=2131231737;
    public static int resourceIdE4=2131231870;
    
    public static int resourceIdF0=2131231083;
    public static int resourceIdF1=2131231324;
    public static int resourceIdF2=2131231555;
    public static int resourceIdF3=2131231740;
    public static int resourceIdF4=2131231872;
    
    public static int resourceIdG0=2131231084;
    public static int resourceIdG1=2131231325;
    public static int resourceIdG2=2131231558;
    public static int resourceIdG3=2131231741;
    public static int resourceIdG4=2131231875;
    
    public static int resourceIdH0=2131231141;
    public static int resourceIdH1=2131231326;
    public static int resourceIdH2=2131231559;
    public static int resourceIdH3=2131231743;
    public static int resourceIdH4=2131231876;
    
    public static int resourceIdI0=2131231143;
    public static int resourceIdI1=2131231327;
    public static int resourceIdI2=2131231560;
    public static int resourceIdI3=2131231745;
    public static int resourceIdI4=2131231877;
    
    public static int resourceIdJ0=2131231145;
    public static int resourceIdJ1=2131231328;
    public static int resourceIdJ2=2131231562;
    public static int resourceIdJ3=2131231746;
    public static int resourceIdJ4=2131231884;
    
    public static int resourceIdK0=2131231147;
    public static int resourceIdK1=2131231329;
    public static int resourceIdK2=2131231565;
    public static int resourceIdK3=2131231747;
    public static int resourceIdK4=2131231885;
    
    public static int resourceIdL0=2131231148;
    public static int resourceIdL1=2131231336;
    public static int resourceIdL2=2131231566;
    public static int resourceIdL3=2131231748;
    public static int resourceIdL4=2131231888;
    
    /**
     * Bands do not overlap. The suffix-1 uppercase band runs from 2131231318 (A1) to 2131231360
     * (Z1). The suffix-2 band starts at 2131231548 (A2), well above M1's 2131231338, so comparing
     * two values orders them by digit first and letter second.
     */
    public static int resourceIdM0=2131231151;
    public static int resourceIdM1=2131231338;
    public static int resourceIdM2=2131231567;
    public static int resourceIdM3=2131231749;
    public static int resourceIdM4=2131231889;
    
    public static int resourceIdN0=2131231152;
    public static int resourceIdN1=2131231339;
    public static int resourceIdN2=2131231568;
    public static int resourceIdN3=2131231754;
    public static int resourceIdN4=2131231890;
    
    public static int resourceIdO0=2131231158;
    public static int resourceIdO1=2131231342;
    public static int resourceIdO2=2131231569;
    public static int resourceIdO3=2131231755;
    public static int resourceIdO4=2131231891;
    
    public static int resourceIdP0=2131231165;
    public static int resourceIdP1=2131231343;
    public static int resourceIdP2=2131231570;
    public static int resourceIdP3=2131231757;
    public static int resourceIdP4=2131231896;
    
    /**
     * Q0 is 61 above P0 (2131231165 to 2131231226), the widest step in the uppercase suffix-0
     * band. From R0 on, most suffix-0 steps are 1 (2131231251 through 2131231257 for T0 to Z0).
     */
    public static int resourceIdQ0=2131231226;
    public static int resourceIdQ1=2131231346;
    public static int resourceIdQ2=2131231571;
    public static int resourceIdQ3=2131231758;
    public static int resourceIdQ4=2131231898;
    
    public static int resourceIdR0=2131231243;
    public static int resourceIdR1=2131231347;
    public static int resourceIdR2=2131231572;
    public static int resourceIdR3=2131231759;
    public static int resourceIdR4=2131231904;
    
    public static int resourceIdS0=2131231244;
    public static int resourceIdS1=2131231348;
    public static int resourceIdS2=2131231573;
    public static int resourceIdS3=2131231760;
    public static int resourceIdS4=2131231905;
    
    public static int resourceIdT0=2131231251;
    public static int resourceIdT1=2131231350;
    public static int resourceIdT2=2131231574;
    public static int resourceIdT3=2131231766;
    public static int resourceIdT4=2131231906;

    
    public static int resourceIdU0=2131231252;
    public static int resourceIdU1=2131231351;
    public static int resourceIdU2=2131231577;
    public static int resourceIdU3=2131231771;
    public static int resourceIdU4=2131231907;
    
    public static int resourceIdV0=2131231253;
    public static int resourceIdV1=2131231353;
    public static int resourceIdV2=2131231589;
    public static int resourceIdV3=2131231772;
    public static int resourceIdV4=2131231908;
    
    public static int resourceIdW0=2131231254;
    public static int resourceIdW1=2131231354;
    public static int resourceIdW2=2131231605;
    public static int resourceIdW3=2131231773;
    public static int resourceIdW4=2131231919;
    
    public static int resourceIdX0=2131231255;
    public static int resourceIdX1=2131231358;
    public static int resourceIdX2=2131231606;
    public static int resourceIdX3=2131231774;
    public static int resourceIdX4=2131231920;
    
    public static int resourceIdY0=2131231256;
    public static int resourceIdY1=2131231359;
    public static int resourceIdY2=2131231607;
    public static int resourceIdY3=2131231777;
    public static int resourceIdY4=2131231921;
    
    /**
     * The Z group closes each uppercase band one below the start of the next lowercase band. Z0
     * 2131231257 is followed by lowerA1 2131231258, Z1 2131231360 by lowerA2 2131231361, Z2
     * 2131231609 by lowerA3 2131231610, Z3 2131231782 by lowerA4 2131231783, and Z4 2131231922 by
     * lowerA5 2131231923.
     */
    public static int resourceIdZ0=2131231257;
    public static int resourceIdZ1=2131231360;
    public static int resourceIdZ2=2131231609;
    public static int resourceIdZ3=2131231782;
    public static int resourceIdZ4=2131231922;

    /**
     * Lowercase groups a through u carry six suffixes, 0 to 5, one more than the uppercase groups.
     * Their suffix-0 band, 2131230939 to 2131230987, sits between the uppercase single-letter run,
     * which ends at 2131230938, and the uppercase suffix-0 band, which starts at 2131230990.
     * Across the whole file, the values fall in this order: lowercase plain, uppercase plain, then
     * lowercase and uppercase for each digit in turn.
     */
    public static int resourceIdLowerA0=2131230939;
    public static int resourceIdLowerA1=2131231258;
    public static int resourceIdLowerA2=2131231361;
    public static int resourceIdLowerA3=2131231610;
    public static int resourceIdLowerA4=2131231783;
    public static int resourceIdLowerA5=2131231923;

    public static int resourceIdLowerB0=2131230940;
    public static int resourceIdLowerB1=2131231259;
    public static int resourceIdLowerB2=2131231372;
    public static int resourceIdLowerB3=2131231611;
    public static int resourceIdLowerB4=2131231784;
    public static int resourceIdLowerB5=2131231925;

    public static int resourceIdLowerC0=2131230941;
    public static int resourceIdLowerC1=2131231260;
    public static int resourceIdLowerC2=2131231374;
    public static int resourceIdLowerC3=2131231612;
    public static int resourceIdLowerC4=2131231785;
    public static int resourceIdLowerC5=2131231926;

    public static int resourceIdLowerD0=2131230942;
    public static int resourceIdLowerD1=2131231261;
    public static int resourceIdLowerD2=2131231375;
    public static int resourceIdLowerD3=2131231614;
    public static int resourceIdLowerD4=2131231787;
    public static int resourceIdLowerD5=2131231932;

    public static int resourceIdLowerE0=2131230943;
    public static int resourceIdLowerE1=2131231262;
    public static int resourceIdLowerE2=2131231376;
    public static int resourceIdLowerE3=2131231617;
    public static int resourceIdLowerE4=2131231788;
    public static int resourceIdLowerE5=2131231949;

    public static int resourceIdLowerF0=2131230944;
    public static int resourceIdLowerF1=2131231266;
    public static int resourceIdLowerF2=2131231379;
    public static int resourceIdLowerF3=2131231618;
    public static int resourceIdLowerF4=2131231789;
    public static int resourceIdLowerF5=2131231950;

    public static int resourceIdLowerG0=2131230955;
    public static int resourceIdLowerG1=2131231267;
    public static int resourceIdLowerG2=2131231380;
    public static int resourceIdLowerG3=2131231619;
    public static int resourceIdLowerG4=2131231791;
    public static int resourceIdLowerG5=2131231952;

    /**
     * lowerH2 is 85 above lowerG2 (2131231380 to 2131231465), the largest step in the lowercase
     * suffix-2 band. Neighbouring lowercase letters can be far apart in one band and adjacent in
     * another, as lowerG1 2131231267 and lowerH1 2131231276 show.
     */
    public static int resourceIdLowerH0=2131230956;
    public static int resourceIdLowerH1=2131231276;
    public static int resourceIdLowerH2=2131231465;
    public static int resourceIdLowerH3=2131231620;
    public static int resourceIdLowerH4=2131231792;
    public static int resourceIdLowerH5=2131231953;

    public static int resourceIdLowerI0=2131230957;
    public static int resourceIdLowerI1=2131231277;
    public static int resourceIdLowerI2=2131231466;
    public static int resourceIdLowerI3=2131231621;
    public static int resourceIdLowerI4=2131231793;
    public static int resourceIdLowerI5=2131231955;

    public static int resourceIdLowerJ0=2131230958;
    public static int resourceIdLowerJ1=2131231278;
    public static int resourceIdLowerJ2=2131231468;
    public static int resourceIdLowerJ3=2131231622;
    public static int resourceIdLowerJ4=2131231802;
    public static int resourceIdLowerJ5=2131231957;

    public static int resourceIdLowerK0=2131230959;
    public static int resourceIdLowerK1=2131231279;
    public static int resourceIdLowerK2=2131231469;
    public static int resourceIdLowerK3=2131231625;
    public static int resourceIdLowerK4=2131231805;
    public static int resourceIdLowerK5=2131231961;

    /**
     * lowerL3 is 38 above lowerK3 (2131231625 to 2131231663), while most steps from a to k in that
     * band are 1 to 3. Gaps appear in different places in each band.
     */
    public static int resourceIdLowerL0=2131230960;
    public static int resourceIdLowerL1=2131231280;
    public static int resourceIdLowerL2=2131231470;
    public static int resourceIdLowerL3=2131231663;
    public static int resourceIdLowerL4=2131231806;
    public static int resourceIdLowerL5=2131231962;

    public static int resourceIdLowerM0=2131230961;
    public static int resourceIdLowerM1=2131231281;
    public static int resourceIdLowerM2=2131231475;
    public static int resourceIdLowerM3=2131231665;
    public static int resourceIdLowerM4=2131231810;
    public static int resourceIdLowerM5=2131231966;

    public static int resourceIdLowerN0=2131230962;
    public static int resourceIdLowerN1=2131231282;
    public static int resourceIdLowerN2=2131231477;
    public static int resourceIdLowerN3=2131231669;
    public static int resourceIdLowerN4=2131231811;
    public static int resourceIdLowerN5=2131231967;

    public static int resourceIdLowerO0=2131230963;
    public static int resourceIdLowerO1=2131231283;
    public static int resourceIdLowerO2=2131231481;
    public static int resourceIdLowerO3=2131231670;
    public static int resourceIdLowerO4=2131231813;
    public static int resourceIdLowerO5=2131231968;

    public static int resourceIdLowerP0=2131230964;
    public static int resourceIdLowerP1=2131231284;
    public static int resourceIdLowerP2=2131231482;
    public static int resourceIdLowerP3=2131231671;
    public static int resourceIdLowerP4=2131231817;
    public static int resourceIdLowerP5=2131231969;

    public static int resourceIdLowerQ0=2131230965;
    public static int resourceIdLowerQ1=2131231287;
    public static int resourceIdLowerQ2=2131231483;
    public static int resourceIdLowerQ3=2131231672;
    public static int resourceIdLowerQ4=2131231818;
    public static int resourceIdLowerQ5=2131231970;

    public static int resourceIdLowerR0=2131230966;
    public static int resourceIdLowerR1=2131231288;
    public static int resourceIdLowerR2=2131231489;
    public static int resourceIdLowerR3=2131231674;
    public static int resourceIdLowerR4=2131231819;
    public static int resourceIdLowerR5=2131231971;

    public static int resourceIdLowerS0=2131230967;
    public static int resourceIdLowerS1=2131231289;
    public static int resourceIdLowerS2=2131231491;
    public static int resourceIdLowerS3=2131231675;
    public static int resourceIdLowerS4=2131231824;
    public static int resourceIdLowerS5=2131231972;

    public static int resourceIdLowerT0=2131230978;
    public static int resourceIdLowerT1=2131231290;
    public static int resourceIdLowerT2=2131231498;
    public static int resourceIdLowerT3=2131231680;
    public static int resourceIdLowerT4=2131231825;
    public static int resourceIdLowerT5=2131231973;

    /**
     * lowerU5, at 2131231976, is the highest literal in the file. The lowercase suffix-5 band runs
     * from 2131231923 (lowerA5) up to this field, and no band or field lies above it.
     */
    public static int resourceIdLowerU0=2131230979;
    public static int resourceIdLowerU1=2131231292;
    public static int resourceIdLowerU2=2131231505;
    public static int resourceIdLowerU3=2131231689;
    public static int resourceIdLowerU4=2131231844;
    public static int resourceIdLowerU5=2131231976;

    /**
     * From lowerV onward the lowercase groups stop at suffix 4; no fields lowerV5 through lowerZ5
     * exist. Any reference to such a name fails at compile time, so code that walks letters and
     * suffixes together has to stop suffix 5 at u.
     */
    public static int resourceIdLowerV0=2131230981;
    public static int resourceIdLowerV1=2131231297;
    public static int resourceIdLowerV2=2131231507;
    public static int resourceIdLowerV3=2131231696;
    public static int resourceIdLowerV4=2131231845;

    public static int resourceIdLowerW0=2131230982;
    public static int resourceIdLowerW1=2131231299;
    public static int resourceIdLowerW2=2131231508;
    public static int resourceIdLowerW3=2131231698;
    public static int resourceIdLowerW4=2131231848;

    public static int resourceIdLowerX0=2131230984;
    public static int resourceIdLowerX1=2131231310;
    public static int resourceIdLowerX2=2131231537;
    public static int resourceIdLowerX3=2131231723;
    public static int resourceIdLowerX4=2131231853;

    public static int resourceIdLowerY0=2131230986;
    public static int resourceIdLowerY1=2131231311;
    public static int resourceIdLowerY2=2131231542;
    public static int resourceIdLowerY3=2131231724;
    public static int resourceIdLowerY4=2131231855;


    /**
     * lowerZ4, at 2131231856, is one below A4 (2131231857). Like the other Z and z rows, the last
     * lowercase group joins onto the next band with no gap.
     */
    public static int resourceIdLowerZ0=2131230987;
    public static int resourceIdLowerZ1=2131231317;
    public static int resourceIdLowerZ2=2131231543;
    public static int resourceIdLowerZ3=2131231727;
    public static int resourceIdLowerZ4=2131231856;
    
    /**
     * Unlike the literals above, these fields take their values from R.drawable entries when this
     * class is initialized. They keep following the generated R class, whereas the literal fields
     * stay the same whatever R holds. These initializers come after the literals in textual order
     * but read none of them.
     */
    public static int accountHeaderIcon = R.drawable.account_header_icon;
    public static int bg_card = R.drawable.bg_card;
    public static int bg_card_selected = R.drawable.bg_card_selected;
    /**
     * The field names use two styles. Some are camelCase forms of the resource name, such as
     * correctAnswerBackground for correct_answer_background. Others keep the resource name
     * unchanged, such as bg_card or ic_age. A search by resource name has to try both forms.
     */
    public static int correctAnswerBackground = R.drawable.correct_answer_background;
    public static int ic_age = R.drawable.ic_age;
    public static int ic_trial = R.drawable.ic_trial;
    /**
     * ic_trial and ic_trial_alt are separate R.drawable entries held in separate fields.
     * Reassigning one leaves the other unchanged.
     */
    public static int ic_trial_alt = R.drawable.ic_trial_alt;
    public static int onboardPage = R.drawable.onboard_page;
    public static int onboard_trial = R.drawable.onboard_trial;
    /**
     * pageConstantOnboard and onboardPage copy two different drawables, page_constant_onboard and
     * onboard_page. Their names overlap, but their values are independent.
     */
    public static int pageConstantOnboard = R.drawable.page_constant_onboard;
    public static int pageImage = R.drawable.page_image;
    /**
     * The three password fields each copy a different drawable. Because none of them is final,
     * swapping two icons at run time only needs an assignment to the field, and every later reader
     * sees the new value.
     */
    public static int passwordHiddenIcon = R.drawable.password_hidden_icon;
    public static int passwordLockIcon = R.drawable.password_lock_icon;
    public static int passwordVisibleIcon = R.drawable.password_visible_icon;
    /**
     * slowSpeakerButtonBackground and speakerButtonBackground come from two separate R.drawable
     * entries. Like every field here, their values are fixed once the class is initialized unless
     * code reassigns them.
     */
    public static int slowSpeakerButtonBackground = R.drawable.slow_speaker_button_background;
    public static int speakerButtonBackground = R.drawable.speaker_button_background;
    /**
     * wrongAnswerBackground is the last initializer to run. Once it completes, every field in the
     * class holds its starting value.
     */
    public static int wrongAnswerBackground = R.drawable.wrong_answer_background;
}
