/*
 * Holds a table of int identifiers as public static fields of an abstract class, which other code
 * reads through the class name. The first and much larger block writes each value as a bare
 * integer literal. Its names come in runs of 26 letters, each run with a numeric suffix, and the
 * values ascend strictly from one field to the next, with occasional gaps. The last block copies
 * its values from the generated R.layout fields, each named after a layout file. There are no
 * methods, so the only shared state is these fields, filled in by their initializers when the
 * class is initialized; none is final, so an assignment anywhere changes the value every later
 * reader sees.
 */
package app.res;

import com.norvotix.dutch.R;

/**
 * Declared abstract and has no instance members, so it cannot be created with new and exists only
 * as a holder of static fields. Because the fields are plain static rather than static final, they
 * are not compile-time constants: they cannot serve as case labels in a switch, and callers read
 * the current field value at run time rather than a copy fixed into their own code.
 */
public abstract class ResourceIds2 {
    /**
     * The literal block starts here. Each number is typed directly rather than taken from R, so it
     * stays exactly as written here whatever the build generates, and changing an entry means
     * editing the number itself. This first run climbs by one per field from 2131558428, apart
     * from the single skip noted below.
     */
    public static int  resIdLowA = 2131558428;
    public static int  resIdLowB = 2131558429;
    public static int  resIdLowC = 2131558430;
    public static int  resIdLowD = 2131558431;
    public static int  resIdLowE = 2131558432;
    public static int  resIdLowF = 2131558433;
    public static int  resIdLowG = 2131558434;
    public static int  resIdLowH = 2131558435;
    public static int  resIdLowI = 2131558436;
    public static int  resIdLowJ = 2131558437;
    /**
     * One number is skipped: resIdLowJ holds 2131558437 and this field 2131558439, so no field in
     * the class holds 2131558438.
     */
    public static int  resIdLowK = 2131558439;
    public static int  resIdLowL = 2131558440;
    public static int  resIdLowM = 2131558441;
    public static int  resIdLowN = 2131558442;
    public static int  resIdLowO = 2131558443;
    public static int  resIdLowP = 2131558444;
    public static int  resIdLowQ = 2131558445;
    public static int  resIdLowR = 2131558446;
    public static int  resIdLowS = 2131558447;
    public static int  resIdLowT = 2131558448;
    public static int  resIdLowU = 2131558449;
    public static int  resIdLowV = 2131558450;
    public static int  resIdLowW = 2131558451;
    public static int  resIdLowX = 2131558452;
    public static int  resIdLowY = 2131558453;
    public static int  resIdLowZ = 2131558454;
    /**
     * The Cap run follows on directly, starting one above resIdLowZ: 2131558454 + 1 = 2131558455.
     */
    public static int  resIdCapA = 2131558455;
    /**
     * Another single skip: resIdCapA is 2131558455 and this is 2131558457, leaving 2131558456
     * unnamed.
     */
    public static int  resIdCapB = 2131558457;
    public static int  resIdCapC = 2131558458;
    public static int  resIdCapD = 2131558459;
    public static int  resIdCapE = 2131558460;
    public static int  resIdCapF = 2131558461;
    public static int  resIdCapG = 2131558462;
    public static int  resIdCapH = 2131558463;
    public static int  resIdCapI = 2131558464;
    /**
     * Skips 2131558465, between resIdCapI at 2131558464 and this field at 2131558466.
     */
    public static int  resIdCapJ = 2131558466;
    public static int  resIdCapK = 2131558467;
    public static int  resIdCapL = 2131558468;
    public static int  resIdCapM = 2131558469;
    public static int  resIdCapN = 2131558470;
    public static int  resIdCapO = 2131558471;
    public static int  resIdCapP = 2131558472;
    public static int  resIdCapQ = 2131558473;
    public static int  resIdCapR = 2131558474;
    public static int  resIdCapS = 2131558475;
    public static int  resIdCapT = 2131558476;
    public static int  resIdCapU = 2131558477;
    public static int  resIdCapV = 2131558478;
    public static int  resIdCapW = 2131558479;
    public static int  resIdCapX = 2131558480;
    public static int  resIdCapY = 2131558481;
    public static int  resIdCapZ = 2131558482;
    /**
     * From here each name carries a digit suffix, and the Low and Cap letter runs repeat for
     * suffixes 0 to 6, plus a short run for 7. The values keep climbing from 2131558483, one above
     * resIdCapZ at 2131558482, so the unsuffixed and suffixed blocks meet without a gap.
     */
    public static int  resIdLowA0 = 2131558483;
    public static int  resIdLowB0 = 2131558484;
    /**
     * A wider jump: resIdLowB0 is 2131558484 and this field is 2131558498, so the 13 numbers from
     * 2131558485 to 2131558497 have no field here.
     */
    public static int  resIdLowC0 = 2131558498;
    public static int  resIdLowD0 = 2131558499;
    /**
     * Skips three numbers, 2131558500 to 2131558502, after resIdLowD0 at 2131558499.
     */
    public static int  resIdLowE0 = 2131558503;
    public static int  resIdLowF0 = 2131558504;
    /**
     * Again three numbers are skipped, 2131558505 to 2131558507, after resIdLowF0 at 2131558504.
     */
    public static int  resIdLowG0 = 2131558508;
    public static int  resIdLowH0 = 2131558509;
    public static int  resIdLowI0 = 2131558510;
    public static int  resIdLowJ0 = 2131558511;
    public static int  resIdLowK0 = 2131558512;
    public static int  resIdLowL0 = 2131558513;
    public static int  resIdLowM0 = 2131558514;
    public static int  resIdLowN0 = 2131558515;
    public static int  resIdLowO0 = 2131558516;
    /**
     * Five numbers, 2131558517 to 2131558521, lie between resIdLowO0 and this field.
     */
    public static int  resIdLowP0 = 2131558522;
    public static int  resIdLowQ0 = 2131558523;
    public static int  resIdLowR0 = 2131558525;
    public static int  resIdLowS0 = 2131558526;
    public static int  resIdLowT0 = 2131558527;
    public static int  resIdLowU0 = 2131558530;
    public static int  resIdLowV0 = 2131558531;
    public static int  resIdLowW0 = 2131558532;
    public static int  resIdLowX0 = 2131558533;
    public static int  resIdLowY0 = 2131558534;
    public static int  resIdLowZ0 = 2131558535;
    /**
     * The Cap run for suffix 0 continues straight on from resIdLowZ0 at 2131558535.
     */
    public static int  resIdCapA0 = 2131558536;
    public static int  resIdCapB0 = 2131558537;
    public static int  resIdCapC0 = 2131558538;
    public static int  resIdCapD0 = 2131558539;
    /**
     * resIdCapD0 is 2131558539 and this field is 2131558556, so the 16 numbers from 2131558540 to
     * 2131558555 are not held by any field.
     */
    public static int  resIdCapE0 = 2131558556;
    public static int  resIdCapF0 = 2131558557;
    public static int  resIdCapG0 = 2131558558;
    public static int  resIdCapH0 = 2131558559;
    public static int  resIdCapI0 = 2131558560;
    public static int  resIdCapJ0 = 2131558561;
    public static int  resIdCapK0 = 2131558562;
    public static int  resIdCapL0 = 2131558563;
    public static int  resIdCapM0 = 2131558564;
    public static int  resIdCapN0 = 2131558565;
    public static int  resIdCapO0 = 2131558566;
    public static int  resIdCapP0 = 2131558567;
    public static int  resIdCapQ0 = 2131558568;
    public static int  resIdCapR0 = 2131558569;
    public static int  resIdCapS0 = 2131558570;
    public static int  resIdCapT0 = 2131558571;
    public static int  resIdCapU0 = 2131558572;
    public static int  resIdCapV0 = 2131558573;
    public static int  resIdCapW0 = 2131558574;
    public static int  resIdCapX0 = 2131558575;
    public static int  resIdCapY0 = 2131558576;
    public static int  resIdCapZ0 = 2131558577;
    /**
     * The suffix-1 runs begin at 2131558578, one after resIdCapZ0 at 2131558577, so suffix blocks
     * 0 and 1 join without a gap.
     */
    public static int  resIdLowA1 = 2131558578;
    public static int  resIdLowB1 = 2131558579;
    public static int  resIdLowC1 = 2131558580;
    public static int  resIdLowD1 = 2131558581;
    public static int  resIdLowE1 = 2131558582;
    public static int  resIdLowF1 = 2131558584;
    public static int  resIdLowG1 = 2131558585;
    public static int  resIdLowH1 = 2131558586;
    public static int  resIdLowI1 = 2131558587;
    public static int  resIdLowJ1 = 2131558588;
    public static int  resIdLowK1 = 2131558589;
    public static int  resIdLowL1 = 2131558590;
    public static int  resIdLowM1 = 2131558591;
    public static int  resIdLowN1 = 2131558592;
    public static int  resIdLowO1 = 2131558593;
    public static int  resIdLowP1 = 2131558594;
    public static int  resIdLowQ1 = 2131558595;
    public static int  resIdLowR1 = 2131558596;
    public static int  resIdLowS1 = 2131558598;
    public static int  resIdLowT1 = 2131558599;
    public static int  resIdLowU1 = 2131558600;
    public static int  resIdLowV1 = 2131558601;
    public static int  resIdLowW1 = 2131558602;
    public static int  resIdLowX1 = 2131558604;
    public static int  resIdLowY1 = 2131558605;
    public static int  resIdLowZ1 = 2131558606;
    /**
     * The Cap run for suffix 1 starts one above resIdLowZ1: 2131558606 + 1 = 2131558607.
     */
    public static int  resIdCapA1 = 2131558607;
    public static int  resIdCapB1 = 2131558608;
    public static int  resIdCapC1 = 2131558609;
    public static int  resIdCapD1 = 2131558610;
    public static int  resIdCapE1 = 2131558611;
    public static int  resIdCapF1 = 2131558612;
    public static int  resIdCapG1 = 2131558613;
    public static int  resIdCapH1 = 2131558614;
    public static int  resIdCapI1 = 2131558615;
    public static int  resIdCapJ1 = 2131558616;
    public static int  resIdCapK1 = 2131558617;
    public static int  resIdCapL1 = 2131558618;
    public static int  resIdCapM1 = 2131558619;
    public static int  resIdCapN1 = 2131558620;
    public static int  resIdCapO1 = 2131558621;
    public static int  resIdCapP1 = 2131558622;
    public static int  resIdCapQ1 = 2131558623;
    public static int  resIdCapR1 = 2131558624;
    public static int  resIdCapS1 = 2131558625;
    public static int  resIdCapT1 = 2131558626;
    public static int  resIdCapU1 = 2131558627;
    public static int  resIdCapV1 = 2131558628;
    public static int  resIdCapW1 = 2131558629;
    public static int  resIdCapX1 = 2131558630;
    public static int  resIdCapY1 = 2131558632;
    public static int  resIdCapZ1 = 2131558633;
    /**
     * Suffix 2 starts at 2131558634, one past resIdCapZ1 at 2131558633. The next field then jumps
     * to 2131558637, skipping two numbers.
     */
    public static int  resIdLowA2 = 2131558634;
    public static int  resIdLowB2 = 2131558637;
    public static int  resIdLowC2 = 2131558638;
    public static int  resIdLowD2 = 2131558639;
    public static int  resIdLowE2 = 2131558640;
    public static int  resIdLowF2 = 2131558641;
    public static int  resIdLowG2 = 2131558642;
    public static int  resIdLowH2 = 2131558643;
    public static int  resIdLowI2 = 2131558644;
    public static int  resIdLowJ2 = 2131558645;
    public static int  resIdLowK2 = 2131558646;
    public static int  resIdLowL2 = 2131558647;
    public static int  resIdLowM2 = 2131558648;
    public static int  resIdLowN2 = 2131558650;
    public static int  resIdLowO2 = 2131558651;
    public static int  resIdLowP2 = 2131558652;
    public static int  resIdLowQ2 = 2131558654;
    public static int  resIdLowR2 = 2131558656;
    public static int  resIdLowS2 = 2131558657;
    public static int  resIdLowT2 = 2131558658;
    public static int  resIdLowU2 = 2131558659;
    public static int  resIdLowV2 = 2131558660;
    public static int  resIdLowW2 = 2131558661;
    public static int  resIdLowX2 = 2131558662;
    public static int  resIdLowY2 = 2131558663;
    public static int  resIdLowZ2 = 2131558664;
    public static int  resIdCapA2 = 2131558665;
    public static int  resIdCapB2 = 2131558667;
    /**
     * resIdCapB2 is 2131558667 and this field is 2131558672, so four numbers, 2131558668 to
     * 2131558671, have no field.
     */
    public static int  resIdCapC2 = 2131558672;
    public static int  resIdCapD2 = 2131558673;
    public static int  resIdCapE2 = 2131558674;
    public static int  resIdCapF2 = 2131558675;
    public static int  resIdCapG2 = 2131558676;
    public static int  resIdCapH2 = 2131558677;
    public static int  resIdCapI2 = 2131558678;
    public static int  resIdCapJ2 = 2131558679;
    public static int  resIdCapK2 = 2131558680;
    public static int  resIdCapL2 = 2131558681;
    public static int  resIdCapM2 = 2131558683;
    public static int  resIdCapN2 = 2131558684;
    public static int  resIdCapO2 = 2131558685;
    public static int  resIdCapP2 = 2131558686;
    public static int  resIdCapQ2 = 2131558687;
    public static int  resIdCapR2 = 2131558688;
    public static int  resIdCapS2 = 2131558689;
    public static int  resIdCapT2 = 2131558690;
    public static int  resIdCapU2 = 2131558691;
    public static int  resIdCapV2 = 2131558692;
    public static int  resIdCapW2 = 2131558693;
    public static int  resIdCapX2 = 2131558694;
    /**
     * Eight numbers, 2131558695 to 2131558702, sit between resIdCapX2 and this field.
     */
    public static int  resIdCapY2 = 2131558703;
    public static int  resIdCapZ2 = 2131558704;
    /**
     * Suffix 3 opens one after resIdCapZ2: 2131558704 + 1 = 2131558705.
     */
    public static int  resIdLowA3 = 2131558705;
    public static int  resIdLowB3 = 2131558706;
    /**
     * resIdLowB3 is 2131558706 and this field is 2131558723, so the 16 numbers from 2131558707 to
     * 2131558722 are unnamed.
     */
    public static int  resIdLowC3 = 2131558723;
    public static int  resIdLowD3 = 2131558724;
    public static int  resIdLowE3 = 2131558725;
    public static int  resIdLowF3 = 2131558726;
    public static int  resIdLowG3 = 2131558729;
    public static int  resIdLowH3 = 2131558730;
    public static int  resIdLowI3 = 2131558731;
    public static int  resIdLowJ3 = 2131558732;
    public static int  resIdLowK3 = 2131558733;
    public static int  resIdLowL3 = 2131558734;
    public static int  resIdLowM3 = 2131558735;
    public static int  resIdLowN3 = 2131558736;
    public static int  resIdLowO3 = 2131558737;
    public static int  resIdLowP3 = 2131558738;
    public static int  resIdLowQ3 = 2131558739;
    public static int  resIdLowR3 = 2131558740;
    public static int  resIdLowS3 = 2131558741;
    public static int  resIdLowT3 = 2131558742;
    public static int  resIdLowU3 = 2131558743;
    public static int  resIdLowV3 = 2131558744;
    public static int  resIdLowW3 = 2131558745;
    public static int  resIdLowX3 = 2131558747;
    public static int  resIdLowY3 = 2131558748;
    public static int  resIdLowZ3 = 2131558749;
    /**
     * The Cap run for suffix 3 starts straight after resIdLowZ3 at 2131558749.
     */
    public static int  resIdCapA3 = 2131558750;
    public static int  resIdCapB3 = 2131558752;
    public static int  resIdCapC3 = 2131558753;
    public static int  resIdCapD3 = 2131558754;
    public static int  resIdCapE3 = 2131558755;
    public static int  resIdCapF3 = 2131558756;
    public static int  resIdCapG3 = 2131558757;
    public static int  resIdCapH3 = 2131558758;
    public static int  resIdCapI3 = 2131558759;
    public static int  resIdCapJ3 = 2131558760;
    public static int  resIdCapK3 = 2131558761;
    public static int  resIdCapL3 = 2131558762;
    public static int  resIdCapM3 = 2131558764;
    public static int  resIdCapN3 = 2131558765;
    public static int  resIdCapO3 = 2131558766;
    public static int  resIdCapP3 = 2131558767;
    public static int  resIdCapQ3 = 2131558768;
    public static int  resIdCapR3 = 2131558769;
    public static int  resIdCapS3 = 2131558770;
    public static int  resIdCapT3 = 2131558771;
    public static int  resIdCapU3 = 2131558772;
    public static int  resIdCapV3 = 2131558773;
    public static int  resIdCapW3 = 2131558775;
    public static int  resIdCapX3 = 2131558776;
    /**
     * A gap of 34 numbers: resIdCapX3 is 2131558776 and this field is 2131558811, so 2131558777
     * through 2131558810 have no field.
     */
    public static int  resIdCapY3 = 2131558811;
    public static int  resIdCapZ3 = 2131558812;
    /**
     * Suffix 4 does not follow on directly: resIdCapZ3 is 2131558812 and this field is 2131558826,
     * so 13 numbers are skipped at the join.
     */
    public static int  resIdLowA4 = 2131558826;
    public static int  resIdLowB4 = 2131558827;
    public static int  resIdLowC4 = 2131558828;
    public static int  resIdLowD4 = 2131558829;
    public static int  resIdLowE4 = 2131558830;
    public static int  resIdLowF4 = 2131558831;
    public static int  resIdLowG4 = 2131558832;
    public static int  resIdLowH4 = 2131558833;
    public static int  resIdLowI4 = 2131558834;
    public static int  resIdLowJ4 = 2131558836;
    public static int  resIdLowK4 = 2131558837;
    public static int  resIdLowL4 = 2131558838;
    public static int  resIdLowM4 = 2131558839;
    public static int  resIdLowN4 = 2131558840;
    public static int  resIdLowO4 = 2131558841;
    public static int  resIdLowP4 = 2131558842;
    public static int  resIdLowQ4 = 2131558844;
    public static int  resIdLowR4 = 2131558845;
    public static int  resIdLowS4 = 2131558846;
    public static int  resIdLowT4 = 2131558847;
    public static int  resIdLowU4 = 2131558848;
    public static int  resIdLowV4 = 2131558849;
    public static int  resIdLowW4 = 2131558850;
    public static int  resIdLowX4 = 2131558851;
    public static int  resIdLowY4 = 2131558852;
    public static int  resIdLowZ4 = 2131558853;
    /**
     * The Cap run for suffix 4 skips one number, 2131558854, after resIdLowZ4 at 2131558853.
     */
    public static int  resIdCapA4 = 2131558855;
    public static int  resIdCapB4 = 2131558856;
    public static int  resIdCapC4 = 2131558857;
    public static int  resIdCapD4 = 2131558858;
    public static int  resIdCapE4 = 2131558859;
    public static int  resIdCapF4 = 2131558860;
    public static int  resIdCapG4 = 2131558861;
    public static int  resIdCapH4 = 2131558862;
    public static int  resIdCapI4 = 2131558864;
    public static int  resIdCapJ4 = 2131558865;
    public static int  resIdCapK4 = 2131558866;
    public static int  resIdCapL4 = 2131558867;
    public static int  resIdCapM4 = 2131558868;
    public static int  resIdCapN4 = 2131558869;
    public static int  resIdCapO4 = 2131558870;
    public static int  resIdCapP4 = 2131558872;
    public static int  resIdCapQ4 = 2131558873;
    public static int  resIdCapR4 = 2131558874;
    public static int  resIdCapS4 = 2131558875;
    public static int  resIdCapT4 = 2131558876;
    public static int  resIdCapU4 = 2131558877;
    public static int  resIdCapV4 = 2131558878;
    public static int  resIdCapW4 = 2131558879;
    public static int  resIdCapX4 = 2131558880;
    public static int  resIdCapY4 = 2131558881;
    public static int  resIdCapZ4 = 2131558882;
    /**
     * Suffix 5 starts at 2131558884, skipping 2131558883, since resIdCapZ4 is 2131558882.
     */
    public static int  resIdLowA5 = 2131558884;
    public static int  resIdLowB5 = 2131558885;
    public static int  resIdLowC5 = 2131558887;
    public static int  resIdLowD5 = 2131558888;
    public static int  resIdLowE5 = 2131558889;
    public static int  resIdLowF5 = 2131558890;
    public static int  resIdLowG5 = 2131558891;
    public static int  resIdLowH5 = 2131558892;
    public static int  resIdLowI5 = 2131558893;
    public static int  resIdLowJ5 = 2131558894;
    public static int  resIdLowK5 = 2131558895;
    public static int  resIdLowL5 = 2131558896;
    public static int  resIdLowM5 = 2131558897;
    public static int  resIdLowN5 = 2131558898;
    public static int  resIdLowO5 = 2131558899;
    public static int  resIdLowP5 = 2131558900;
    public static int  resIdLowQ5 = 2131558901;
    public static int  resIdLowR5 = 2131558902;
    public static int  resIdLowS5 = 2131558903;
    public static int  resIdLowT5 = 2131558904;
    public static int  resIdLowU5 = 2131558905;
    public static int  resIdLowV5 = 2131558906;
    public static int  resIdLowW5 = 2131558907;
    public static int  resIdLowX5 = 2131558908;
    public static int  resIdLowY5 = 2131558909;
    public static int  resIdLowZ5 = 2131558910;
    /**
     * The Cap run for suffix 5 follows straight on from resIdLowZ5 at 2131558910.
     */
    public static int  resIdCapA5 = 2131558911;
    public static int  resIdCapB5 = 2131558912;
    public static int  resIdCapC5 = 2131558913;
    public static int  resIdCapD5 = 2131558914;
    public static int  resIdCapE5 = 2131558915;
    public static int  resIdCapF5 = 2131558916;
    public static int  resIdCapG5 = 2131558917;
    public static int  resIdCapH5 = 2131558918;
    public static int  resIdCapI5 = 2131558919;
    public static int  resIdCapJ5 = 2131558920;
    public static int  resIdCapK5 = 2131558921;
    public static int  resIdCapL5 = 2131558922;
    /**
     * resIdCapL5 is 2131558922 and this field is 2131558925, skipping two numbers.
     */
    public static int  resIdCapM5 = 2131558925;
    public static int  resIdCapN5 = 2131558926;
    public static int  resIdCapO5 = 2131558927;
    public static int  resIdCapP5 = 2131558928;
    public static int  resIdCapQ5 = 2131558929;
    public static int  resIdCapR5 = 2131558931;
    public static int  resIdCapS5 = 2131558932;
    public static int  resIdCapT5 = 2131558933;
    public static int  resIdCapU5 = 2131558934;
    public static int  resIdCapV5 = 2131558935;
    public static int  resIdCapW5 = 2131558936;
    public static int  resIdCapX5 = 2131558937;
    public static int  resIdCapY5 = 2131558939;
    public static int  resIdCapZ5 = 2131558940;
    /**
     * Suffix 6 starts one above resIdCapZ5: 2131558940 + 1 = 2131558941.
     */
    public static int  resIdLowA6 = 2131558941;
    public static int  resIdLowB6 = 2131558942;
    /**
     * Three numbers, 2131558943 to 2131558945, fall between resIdLowB6 and this field.
     */
    public static int  resIdLowC6 = 2131558946;
    public static int  resIdLowD6 = 2131558947;
    public static int  resIdLowE6 = 2131558948;
    public static int  resIdLowF6 = 2131558949;
    public static int  resIdLowG6 = 2131558950;
    public static int  resIdLowH6 = 2131558951;
    public static int  resIdLowI6 = 2131558952;
    public static int  resIdLowJ6 = 2131558953;
    public static int  resIdLowK6 = 2131558954;
    public static int  resIdLowL6 = 2131558955;
    public static int  resIdLowM6 = 2131558956;
    public static int  resIdLowN6 = 2131558957;
    public static int  resIdLowO6 = 2131558958;
    public static int  resIdLowP6 = 2131558959;
    public static int  resIdLowQ6 = 2131558960;
    public static int  resIdLowR6 = 2131558961;
    /**
     * Three more are skipped here, 2131558962 to 2131558964, after resIdLowR6 at 2131558961.
     */
    public static int  resIdLowS6 = 2131558965;
    public static int  resIdLowT6 = 2131558966;
    public static int  resIdLowU6 = 2131558967;
    public static int  resIdLowV6 = 2131558968;
    public static int  resIdLowW6 = 2131558969;
    public static int  resIdLowX6 = 2131558970;
    public static int  resIdLowY6 = 2131558971;
    public static int  resIdLowZ6 = 2131558972;
    /**
     * The Cap run for suffix 6 follows straight on from resIdLowZ6 at 2131558972.
     */
    public static int  resIdCapA6 = 2131558973;
    public static int  resIdCapB6 = 2131558974;
    public static int  resIdCapC6 = 2131558975;
    public static int  resIdCapD6 = 2131558976;
    public static int  resIdCapE6 = 2131558977;
    public static int  resIdCapF6 = 2131558978;
    public static int  resIdCapG6 = 2131558979;
    public static int  resIdCapH6 = 2131558980;
    public static int  resIdCapI6 = 2131558981;
    public static int  resIdCapJ6 = 2131558982;
    public static int  resIdCapK6 = 2131558985;
    /**
     * resIdCapK6 is 2131558985 and this field is 2131558993, so the seven numbers from 2131558986
     * to 2131558992 are unnamed.
     */
    public static int  resIdCapL6 = 2131558993;
    public static int  resIdCapM6 = 2131558994;
    public static int  resIdCapN6 = 2131558995;
    public static int  resIdCapO6 = 2131558996;
    public static int  resIdCapP6 = 2131558997;
    public static int  resIdCapQ6 = 2131558998;
    public static int  resIdCapR6 = 2131558999;
    public static int  resIdCapS6 = 2131559000;
    public static int  resIdCapT6 = 2131559001;
    public static int  resIdCapU6 = 2131559003;
    public static int  resIdCapV6 = 2131559006;
    public static int  resIdCapW6 = 2131559007;
    public static int  resIdCapX6 = 2131559008;
    public static int  resIdCapY6 = 2131559009;
    /**
     * Three numbers, 2131559010 to 2131559012, are skipped after resIdCapY6 at 2131559009.
     */
    public static int  resIdCapZ6 = 2131559013;
    /**
     * Suffix 7 has only four fields, resIdLowA7 to resIdLowD7, starting at 2131559014. Since the
     * values ascend throughout, the last of them, 2131559018, is the highest literal in the class.
     */
    public static int  resIdLowA7 = 2131559014;
    public static int  resIdLowB7 = 2131559015;
    public static int  resIdLowC7 = 2131559017;
    public static int  resIdLowD7 = 2131559018;
    /**
     * From here each value is read from R.layout by name rather than typed as a number, so it
     * follows whatever id the build assigns to that layout. These are the only fields that use the
     * imported R class.
     */
    public static int discountPurchaseView = R.layout.discount_purchase_view;
    public static int fragmentForgotPassword = R.layout.fragment_forgot_password;
    public static int fragmentFreeTrial = R.layout.fragment_free_trial;
    public static int fragmentInfo = R.layout.fragment_info;
    /**
     * fragmentInfo and fragmentInfoScreen refer to two different R.layout names. They are separate
     * entries, and replacing one with the other changes which layout a caller gets.
     */
    public static int fragmentInfoScreen = R.layout.fragment_info_screen;
    public static int fragmentNotificationReminder = R.layout.fragment_notification_reminder;
    /**
     * The R.layout names differ in spelling, for example on_board here and onboard on the next
     * lines. Any renamed or added layout must match the generated field name exactly, or this
     * initializer will not compile.
     */
    public static int fragmentOnBoardConsent = R.layout.fragment_on_board_consent;
    public static int fragmentOnboardCourse = R.layout.fragment_onboard_course;
    public static int fragmentOnboardFamily = R.layout.fragment_onboard_family;
    public static int fragmentOnboardGetStarted = R.layout.fragment_onboard_get_started;
    public static int fragmentOnboardNative = R.layout.fragment_onboard_native;
    public static int fragmentPaywall = R.layout.fragment_paywall;
    public static int fragmentPlacementResult = R.layout.fragment_placement_result;
    public static int fragmentReviewGame = R.layout.fragment_review_game;
    /**
     * onboardingLayout and signInLayout drop the fragment prefix used by most of the fields around
     * them. The field names simply mirror the R.layout names they copy.
     */
    public static int onboardingLayout = R.layout.onboarding_layout;
    public static int signInLayout = R.layout.sign_in_layout;
    /**
     * Like every field in the class, this one is not final, so code anywhere can reassign it.
     * Every reader after that sees the new value, not the one the R.layout initializer set.
     */
    public static int trialPurchaseView = R.layout.trial_purchase_view;
}
