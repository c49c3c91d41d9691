package com.example.trancredit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances used by the screens in MainActivity.
@Suppress("SpellCheckingInspection", "UNCHECKED_CAST")
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each field holds one lambda instance, built the first time this object is touched; all
     * fields are initialised together then, in declaration order. Every screen that passes a field
     * gets the same reference on each recomposition. That lets Compose skip content whose lambda
     * argument compares equal to last time. Function2<Composer, Int, Unit> is the runtime shape of
     * a parameterless composable () -> Unit. The Composer is the active composition and the Int is
     * the change bitmask supplied by the caller.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1662796902, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Block suffixes follow the field names sorted as text, not the field numbers. For example,
     * lambda_1 is first, lambda_10 second, lambda_100 to lambda_109 third to twelfth, and
     * lambda_11 thirteenth. Counting on the same way puts lambda_2 in 36th place, which is why it
     * runs block 36. To find a field's body, use the suffix after INSTANCE.
     */
    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1221173197, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Negative keys are as valid as positive ones. Only equality between keys matters, so -1077095
     * carries no special meaning.
     */
    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1077095, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-2093691006, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * A Function3 with RowScope first is a composable with a RowScope receiver. It fits only slots
     * typed RowScope.() -> Unit, such as button content or app bar actions. Type arguments are
     * erased at runtime, so this cast checks only the arity. A block with the wrong receiver would
     * fail only when invoked, which is the unchecked cast the suppression covers.
     */
    internal var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1173274238, false, `ComposableSingletons$MainActivityKt$69`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-1432776298, false, `ComposableSingletons$MainActivityKt$80`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(759737495, false, `ComposableSingletons$MainActivityKt$91`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(42452303, false, `ComposableSingletons$MainActivityKt$102`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1747716769, false, `ComposableSingletons$MainActivityKt$113`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * lambda_10 runs block 2 because it sorts right after lambda_1 as text. Swapping it for
     * lambda_2's block would put different content, under a different key, in those slots.
     */
    internal var lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(541009105, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-750603165, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-501324764, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-709308484, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1231380837, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-499452938, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(415653730, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-2030140017, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(1728913229, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This one takes a ColumnScope receiver. It can only be passed where the content slot is
     * ColumnScope.() -> Unit, such as card or menu content. Putting it in a RowScope slot does not
     * type check.
     */
    internal var lambda_19: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-570628377, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal var lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-2096323803, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(-1830343926, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(1273593314, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1135021644, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(-1634471202, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(976515783, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-1207760154, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(1835614227, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-1865159620, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(3191810, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-34700123, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-1283200292, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(1206263709, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(-599239586, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(1890224415, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(84721120, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(-1720782175, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(768681826, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(-1036821469, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1041010977, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(-26346770, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(416659041, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1034681077, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-305773025, false, `ComposableSingletons$MainActivityKt$62`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(-251655115, false, `ComposableSingletons$MainActivityKt$63`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(834285817, false, `ComposableSingletons$MainActivityKt$64`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2003414063, false, `ComposableSingletons$MainActivityKt$65`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(408369757, false, `ComposableSingletons$MainActivityKt$66`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(234048475, false, `ComposableSingletons$MainActivityKt$67`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1999191755, false, `ComposableSingletons$MainActivityKt$68`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(-638336154, false, `ComposableSingletons$MainActivityKt$70`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(-979935883, false, `ComposableSingletons$MainActivityKt$71`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(1513129694, false, `ComposableSingletons$MainActivityKt$72`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(-2095600623, false, `ComposableSingletons$MainActivityKt$73`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(-1289042502, false, `ComposableSingletons$MainActivityKt$74`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(-1193828742, false, `ComposableSingletons$MainActivityKt$75`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(814412259, false, `ComposableSingletons$MainActivityKt$76`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(-11596007, false, `ComposableSingletons$MainActivityKt$77`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(-1468009062, false, `ComposableSingletons$MainActivityKt$78`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(518929910, false, `ComposableSingletons$MainActivityKt$79`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(-1599604867, false, `ComposableSingletons$MainActivityKt$81`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(-127326274, false, `ComposableSingletons$MainActivityKt$82`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(-927753072, false, `ComposableSingletons$MainActivityKt$83`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(973397245, false, `ComposableSingletons$MainActivityKt$84`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(1843740727, false, `ComposableSingletons$MainActivityKt$85`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * A LazyItemScope receiver ties this lambda to the content of a single lazy list item. There
     * the scope supplies item-relative sizing such as filling the parent's width. Outside a lazy
     * list there is no such receiver to invoke it with.
     */
    internal var lambda_65: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1787506559, false, `ComposableSingletons$MainActivityKt$86`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

    internal var lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1947063181, false, `ComposableSingletons$MainActivityKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(1092534698, false, `ComposableSingletons$MainActivityKt$88`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-941443581, false, `ComposableSingletons$MainActivityKt$89`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(-115631167, false, `ComposableSingletons$MainActivityKt$90`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_70: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-680650797, false, `ComposableSingletons$MainActivityKt$92`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(871148046, false, `ComposableSingletons$MainActivityKt$93`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(599958581, false, `ComposableSingletons$MainActivityKt$94`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(1256567105, false, `ComposableSingletons$MainActivityKt$95`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(-1094803683, false, `ComposableSingletons$MainActivityKt$96`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(725913323, false, `ComposableSingletons$MainActivityKt$97`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(-339053908, false, `ComposableSingletons$MainActivityKt$98`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(203994979, false, `ComposableSingletons$MainActivityKt$99`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(418264332, false, `ComposableSingletons$MainActivityKt$100`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Like lambda_19, lambda_117 and lambda_123, this lambda has a ColumnScope receiver. These
     * four are the only column-scoped entries, so a column slot can take only one of them.
     */
    internal var lambda_79: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1179816378, false, `ComposableSingletons$MainActivityKt$101`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal var lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1905855093, false, `ComposableSingletons$MainActivityKt$103`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1329596649, false, `ComposableSingletons$MainActivityKt$104`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1553948348, false, `ComposableSingletons$MainActivityKt$105`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-369013884, false, `ComposableSingletons$MainActivityKt$106`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-203205893, false, `ComposableSingletons$MainActivityKt$107`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_85: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2043601581, false, `ComposableSingletons$MainActivityKt$108`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(-9929970, false, `ComposableSingletons$MainActivityKt$109`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(947807161, false, `ComposableSingletons$MainActivityKt$110`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(-17986882, false, `ComposableSingletons$MainActivityKt$111`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(-786804273, false, `ComposableSingletons$MainActivityKt$112`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * lambda_90 runs block 114 because lambda_9 takes 113 just before it in text order. Block 113
     * is therefore not missing.
     */
    internal var lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(971796550, false, `ComposableSingletons$MainActivityKt$114`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(403824327, false, `ComposableSingletons$MainActivityKt$115`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(-164147896, false, `ComposableSingletons$MainActivityKt$116`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(736920039, false, `ComposableSingletons$MainActivityKt$117`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_94: Function2<Composer, Int, Unit> = composableLambdaInstance(660493096, false, `ComposableSingletons$MainActivityKt$118`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(-732120119, false, `ComposableSingletons$MainActivityKt$119`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(168947816, false, `ComposableSingletons$MainActivityKt$120`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(970599584, false, `ComposableSingletons$MainActivityKt$121`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(185903831, false, `ComposableSingletons$MainActivityKt$122`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(-1722440125, false, `ComposableSingletons$MainActivityKt$123`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * lambda_100 to lambda_109 sort between lambda_10 and lambda_11. That puts them at blocks 3 to
     * 12, so these fields, not the ones near the top, hold the low block numbers.
     */
    internal var lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(1319472148, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(-1440098478, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(319063205, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(388711079, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(1302792748, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(-890756600, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_106: Function2<Composer, Int, Unit> = composableLambdaInstance(61649087, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_107: Function2<Composer, Int, Unit> = composableLambdaInstance(-354052261, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(1615855561, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(-1536764150, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Block 13 is skipped here because lambda_11 sorts before lambda_110 and already owns it. The
     * same happens at block 24, owned by lambda_12, before lambda_120.
     */
    internal var lambda_110: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2039924366, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1679169929, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_112: Function2<Composer, Int, Unit> = composableLambdaInstance(-536359107, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(1993229052, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(57307194, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_115: Function2<Composer, Int, Unit> = composableLambdaInstance(-1597484621, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(1630227080, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_117: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-564988972, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal var lambda_118: Function2<Composer, Int, Unit> = composableLambdaInstance(1247865334, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_119: Function2<Composer, Int, Unit> = composableLambdaInstance(550525793, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(1050728351, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_121: Function2<Composer, Int, Unit> = composableLambdaInstance(764698008, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_122: Function2<Composer, Int, Unit> = composableLambdaInstance(-795408147, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * lambda_123 is the last name in text order that starts with lambda_12. The next block, 29,
     * belongs to lambda_13, so the sequence picks up again near the top of the object.
     */
    internal var lambda_123: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-299348349, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
}
