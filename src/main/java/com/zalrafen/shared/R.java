package com.zalrafen.shared;

public final class R {
    public static final class attr {
        public static final int text=2130969145;
        public static final int gravity=2130968867;
        public static final int textSize=2130969161;
        public static final int textColor=2130969155;
        public static final int fontType=2130968845;
        public static final int arcRadius=2130968621;
        public static final int arcThickness=2130968622;
        public static final int arcMaxValue=2130968619;
        public static final int arcMinValue=2130968620;
        public static final int arcTop=2130968623;
        public static final int arcValue=2130968624;
        public static final int knobThickness=2130968932;
        public static final int knobTop=2130968933;
        public static final int knobPadding=2130968931;
        public static final int knobColor=2130968929;
        public static final int knobMargin=2130968930;
        public static final int needleBottomMargin=2130969026;
        public static final int needleColor=2130969027;
        public static final int gaugeType=2130968849;
        public static final int gaugeValue=2130968850;
        public static final int drawPacman=2130968765;
        public static final int graphBarHeight=2130968852;
        public static final int graphBarMargin=2130968853;
        public static final int graphBarPadding=2130968854;
        public static final int graphCenterLineColor=2130968855;
        public static final int graphCenterLineStrokeWidth=2130968856;
        public static final int graphDashGap=2130968857;
        public static final int graphDrawAxis=2130968858;
        public static final int graphGradientBarColor=2130968859;
        public static final int graphMinStepWidth=2130968860;
        public static final int graphStrokeColor=2130968861;
        public static final int graphStrokeWidth=2130968862;
        public static final int graphStyle=2130968863;
        public static final int graphTextVisible=2130968864;
        public static final int graphValue=2130968865;
        public static final int graphVisibleRange=2130968866;
        public static final int zone1=2130969223;
        public static final int zone2=2130969224;
        public static final int zone3=2130969225;
        public static final int zone4=2130969226;
        public static final int zone5=2130969227;
    }

    public static final class color {
        public static final int evsDarkGray=2131099759;
        public static final int evsGreen=2131099762;

        public static final int evsOrange=2131099764;
        public static final int evsGray=2131099760;

        public static final int evs_background=2131099768;
        public static final int evsWhite=2131099766;

        public static final int evsYellow=2131099767;

        public static final int keyBackground=2131099780;

        public static final int evsGreenDark=2131099763;

        public static final int keyForeground=2131099782;
        public static final int keyBorder=2131099781;

        public static final int evsGray1=2131099761;
        public static final int evsRed=2131099765;
        public static final int keyForegroundYellow=2131099783;
    }

    public static final class drawable {
        public static final int border_debug=2131230876;
        public static final int border_production=2131230877;

        public static final int border_rectangle=2131230878;
    }

    public static final class id {
        public static final int carouselHolder=2131296417;

        public static final int center=2131296419;
        public static final int Bold=2131296261;
        public static final int vgbase_setup=2131296984;

        public static final int carousel_container=2131296418;

        public static final int workout_pin=2131297005;
        public static final int CnIt=2131296265;
        public static final int MediumCn=2131296276;

        public static final int start=2131296812;

        public static final int vgbase_content_holder=2131296983;

        public static final int Cn=2131296264;
        public static final int BoldCn=2131296262;

        public static final int Regular=2131296281;
        public static final int stroke_with_fill_bar=2131296833;
        public static final int workout=2131297003;

        public static final int HeavyCn=2131296271;
        public static final int UltLtCnIt=2131296285;
        public static final int container=2131296449;
        public static final int HeavyCnIt=2131296272;
        public static final int MediumCnIt=2131296277;
        public static final int bar=2131296334;

        public static final int bottom=2131296343;

        public static final int Demi=2131296267;
        public static final int stroke=2131296831;
        public static final int navigation=2131296703;

        public static final int stroke_with_bar=2131296832;
        public static final int end=2131296513;
        public static final int top=2131296860;
        public static final int It=2131296273;
        public static final int DemiCnIt=2131296269;
        public static final int DemiCn=2131296268;
        public static final int UltLtCn=2131296284;
    }

    public static final class layout {
        public static final int vg_base_activity_layout=2131427501;
        public static final int window_container=2131427514;
    }

    public static final class styleable {
        public static final int[] ArcWidget = {
            2130968619, 2130968620, 2130968621, 2130968622,
            2130968623, 2130968624, 2130968929, 2130968931,
            2130968932, 2130968933
        };
        public static final int ArcWidget_knobColor = 6;
        public static final int ArcWidget_knobPadding = 7;
        public static final int ArcWidget_arcRadius = 2;
        public static final int ArcWidget_arcTop = 4;
        public static final int ArcWidget_arcMaxValue = 0;
        public static final int ArcWidget_arcThickness = 3;
        public static final int ArcWidget_arcValue = 5;
        public static final int ArcWidget_knobThickness = 8;
        public static final int ArcWidget_knobTop = 9;
        public static final int ArcWidget_arcMinValue = 1;
        public static final int[] GaugeWidget = {
            2130968849, 2130968850, 2130969026, 2130969027
        };
        public static final int GaugeWidget_needleBottomMargin = 2;
        public static final int GaugeWidget_needleColor = 3;
        public static final int GaugeWidget_gaugeType = 0;
        public static final int GaugeWidget_gaugeValue = 1;
        public static final int[] AnimatedTextView = {
            2130968845, 2130968867, 2130969145, 2130969155,
            2130969161
        };
        public static final int AnimatedTextView_text = 2;
        public static final int AnimatedTextView_textColor = 3;
        public static final int AnimatedTextView_gravity = 1;
        public static final int AnimatedTextView_fontType = 0;
        public static final int AnimatedTextView_textSize = 4;
        public static final int[] WorkoutGraph = {
            2130968765, 2130968852, 2130968853, 2130968854,
            2130968855, 2130968856, 2130968857, 2130968858,
            2130968859, 2130968860, 2130968861, 2130968862,
            2130968863, 2130968864, 2130968865, 2130968866,
            2130969223, 2130969224, 2130969225, 2130969226,
            2130969227
        };
        public static final int WorkoutGraph_graphCenterLineColor = 4;
        public static final int WorkoutGraph_zone5 = 20;
        public static final int WorkoutGraph_graphMinStepWidth = 9;
        public static final int WorkoutGraph_graphDrawAxis = 7;
        public static final int WorkoutGraph_graphStrokeWidth = 11;
        public static final int WorkoutGraph_graphCenterLineStrokeWidth = 5;
        public static final int WorkoutGraph_graphTextVisible = 13;
        public static final int WorkoutGraph_graphBarMargin = 2;
        public static final int WorkoutGraph_graphValue = 14;
        public static final int WorkoutGraph_graphVisibleRange = 15;
        public static final int WorkoutGraph_drawPacman = 0;
        public static final int WorkoutGraph_zone3 = 18;
        public static final int WorkoutGraph_graphBarHeight = 1;
        public static final int WorkoutGraph_graphDashGap = 6;
        public static final int WorkoutGraph_graphBarPadding = 3;
        public static final int WorkoutGraph_graphGradientBarColor = 8;
        public static final int WorkoutGraph_zone4 = 19;
        public static final int WorkoutGraph_graphStrokeColor = 10;
        public static final int WorkoutGraph_zone2 = 17;
        public static final int WorkoutGraph_zone1 = 16;
        public static final int WorkoutGraph_graphStyle = 12;
    }

    public static final class string {
        public static final int km_unit=2131624287;
        public static final int mph_unit_voice=2131624356;
        public static final int mph_pace_unit=2131624354;
        public static final int meters_unit=2131624346;
        public static final int kilometers_unit_voice=2131624286;
        public static final int app_name=2131623978;
        public static final int mph_unit=2131624355;
        public static final int meters_unit_voice=2131624347;
        public static final int kph_unit=2131624289;
        public static final int kph_pace_unit=2131624288;
        public static final int feet_unit=2131624192;
        public static final int pace_unit_voice=2131624426;
        public static final int miles_unit_voice=2131624350;
        public static final int kph_unit_voice=2131624290;
        public static final int feet_unit_voice=2131624193;
        public static final int miles_unit=2131624349;
    }
}
