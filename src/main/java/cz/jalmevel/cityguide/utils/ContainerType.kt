/*
 * Turns short container codes into recycling container categories and gives each category its
 * display data: a background colour, a text colour, a Czech label, an HTML help text and an icon.
 * A code string comes in through getTypeByStr in the companion and becomes an entry. Each entry's
 * methods then switch on it separately, so a new entry has to be added to every when block and to
 * the lookup. Others has no branch of its own in any of them and is reached only through each
 * else. getIcon calls getTextColor and uses the shared appContext from et_kutils to load its
 * drawables.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Color
import android.graphics.drawable.Drawable

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable

/**
 * value holds the short code that getTypeByStr matches against. The codes are not unique: Others
 * and Oil both carry "o".
 */
enum class ContainerType(val value: String) {
    GlassClear("sc"),
    GlassColor("sb"),
    Plastic("u"),
    Tetrapak("nk"),
    Paper("p"),
    /**
     * Others shares the code "o" with Oil. getTypeByStr lists Oil.value but not Others.value, so a
     * lookup of "o" returns Oil. Others is produced only for codes that match no branch.
     */
    Others("o"),
    /**
     * PlasticTetrapak has its own code "u1", separate from Plastic's "u", even though it reuses
     * Plastic's colour and icon.
     */
    PlasticTetrapak("u1"),
    Metal("k"),
    Textil("t"),
    Oil("o"),
    Elektro("el"),
    Bio("b");

    /**
     * Every call parses the hex literal again with Color.parseColor. A six-digit #rrggbb string
     * yields an opaque ARGB int with full alpha. Others has no branch and falls to the white else
     * value.
     */
    fun getColor(): Int = when (this) {
        GlassClear -> Color.parseColor("#e8e8e8")
        GlassColor -> Color.parseColor("#009115")
        Plastic -> Color.parseColor("#ffc700")
        // This is the same yellow as Plastic, so on screen the two differ only in their label and
        // help text.
        PlasticTetrapak -> Color.parseColor("#ffc700")
        Tetrapak -> Color.parseColor("#fc8300")
        Paper -> Color.parseColor("#006fbe")
        Metal -> Color.parseColor("#8b8b8b")
        Textil -> Color.parseColor("#760fcb")
        Oil -> Color.parseColor("#452313")
        Elektro -> Color.parseColor("#eb002a")
        Bio -> Color.parseColor("#8b4726")
        else -> Color.parseColor("#ffffff")
    }

    /**
     * GlassClear, Plastic and PlasticTetrapak get dark text, for their light backgrounds (#e8e8e8
     * and #ffc700). Every other entry gets white.
     */
    fun getTextColor(): Int = when (this) {
        GlassClear -> Color.parseColor("#222222")
        Plastic -> Color.parseColor("#222222")
        PlasticTetrapak -> Color.parseColor("#222222")
        else -> Color.parseColor("#ffffff")
    }

    /**
     * These are short Czech labels. Others has no branch and gets its label from else.
     */
    fun getName(): String = when (this) {
        GlassClear -> "Sklo čiré"
        GlassColor -> "Sklo barevné"
        Plastic -> "Plast"
        PlasticTetrapak -> "Plast a nápojové kartony"
        Tetrapak -> "Nápojový karton"
        Paper -> "Papír"
        Metal -> "Kov"
        Textil -> "Textil"
        Oil -> "Olej"
        Elektro -> "Elektro"
        Bio -> "Bio"
        else -> "Ostatní"
    }

    /**
     * Returns long Czech help texts marked up with HTML tags such as b, br, p and ul. Shown as
     * plain text, the tags would appear literally, so the string needs an HTML-aware view to
     * display as formatted text. Others gets the same else string that getName returns for it.
     */
    fun getText(): String = when (this) {
        GlassClear -> "<b>Čiré sklo</b> se vhazuje do bílého kontejneru, barevné do zeleného. Pokud jsou k dispozici oba, je důležité třídit sklo i podle barev. Pokud máte kontejner na sklo jen jeden, pak do něj dávejte sklo bez ohledu na barvu. Vytříděné sklo není nutné rozbíjet, bude se dále třídit! Díky svým vlastnostem se dá skleněný odpad recyklovat do nekonečna.<br><br><b>ANO</b><br>Do bílého kontejneru vhazujte sklo čiré, tedy sklenice od kečupů, marmelád či zavařenin a rozbité skleničky.<br><br><b>NE</b><br>Do těchto nádob nepatří keramika a porcelán. Nepatří sem ani autosklo, zrcadla nebo třeba drátované sklo, zlacená a pokovená skla. Varné a laboratorní sklo, stejně jako sklokeramika do zeleného kontejneru také nepatří. Vratné zálohované sklo vracejte zpět do obchodu."
        GlassColor -> "<b>Barevné sklo</b> se vhazuje do zeleného kontejneru, čiré do bílého. Pokud jsou k dispozici oba, je důležité třídit sklo i podle barev. Pokud máte kontejner na sklo jen jeden, pak do něj dávejte sklo bez ohledu na barvu. Vytříděné sklo není nutné rozbíjet, bude se dále třídit! Díky svým vlastnostem se dá skleněný odpad recyklovat do nekonečna.<br><br><b>ANO</b><br>Do zeleného kontejneru můžeme vhazovat barevné sklo, například lahve od vína, alkoholických i nealkoholických nápojů. Vhodit do zeleného kontejneru můžete také tabulové sklo z oken a ze dveří.<br><br><b>NE</b><br>Do těchto nádob nepatří keramika a porcelán. Nepatří sem ani autosklo, zrcadla nebo třeba drátované sklo, zlacená a pokovená skla. Varné a laboratorní sklo, stejně jako sklokeramika do zeleného kontejneru také nepatří. Vratné zálohované sklo vracejte zpět do obchodu."
        Plastic -> "<b>Plast</b> patří do žlutého kontejneru. V průměrné české popelnici zabírají nejvíc místa ze všech odpadů, proto je nejenom důležité jejich třídění, ale i sešlápnutí či zmačkání před vyhozením. V některých městech a obcích se spolu s pastovým odpadem třídí i nápojové kartony. Záleží na podmínkách a technickém vybavení třídících linek v okolí. Proto je důležité sledovat nálepky na jednotlivých kontejnerech.<br><br><b>ANO</b><br>Do kontejnerů na plasty patří fólie, sáčky, plastové tašky, sešlápnuté PET láhve, obaly od pracích, čistících a kosmetických přípravků, kelímky od jogurtů, mléčných výrobků, balící fólie od spotřebního zboží, obaly od CD disků a další výrobky z plastů.<br>Pěnový polystyren sem vhazujeme v menších kusech.<br><br><b>NE</b><br>Naopak sem nepatří mastné obaly se zbytky potravin nebo čistících přípravků, obaly od žíravin, barev a jiných nebezpečných látek, podlahové krytiny či novodurové trubky."
        // This is an ordinary quoted string, so the inner quotation marks must stay escaped with a
        // backslash, or the string literal would end early.
        Tetrapak -> "<b>Nápojový karton</b> známý jako krabice na mléko nebo víno. Vhazují se do kontejnerů různých barev a tvarů, ale vždy označených oranžovou nálepkou - případně do oranžových pytlů. Záleží na tom, jak má obec systém sběru nápojových kartonů nastavený.<br><br><b>ANO</b><br>Pokud najdete oranžovou nálepku, pak sem patří krabice od džusů, vína, mléka a mléčných výrobků, které je potřeba před vhozením do kontejneru řádně sešlápnout.<br><br><b>NE</b><br>Nepatří sem \"měkké\" sáčky, například od kávy a různých potravin v prášku. Neodhazujte sem ani nápojové kartony obsahující zbytky nápojů a potravin."
        Paper -> "<b>Papír</b> patří do modrého kontejneru. Ze všech tříděných odpadů právě papíru vyprodukuje průměrná česká domácnost za rok hmotnostně nejvíc. Modré kontejnery na papír bývají nejsnazším způsobem, jak se ho správně zbavit. Alternativu pak poskytují sběrné suroviny, které nejsou vždy dostupné, na druhou stranu nabízejí za papír roztříděný podle druhů finanční odměnu.<br><br><b>ANO</b><br>Vhodit sem můžeme například časopisy, noviny, sešity, krabice, papírové obaly, cokoliv z lepenky, nebo knihy. Obálky s fóliovými okénky sem můžete také vhazovat, Nevadí ani papír s kancelářskými sponkami. Zpracovatelé si s nimi umí poradit. Bublinkové obálky vhazujeme pouze bez plastového vnitřku!<br><br><b>NE</b><br>Do modrého kontejneru nepatří celé svazky knih (vhazovat pouze bez vazby, ve větším počtu patří na sběrný dvůr), uhlový, mastný nebo jakkoliv znečištěný papír. Tyto materiály nelze už nadále recyklovat. To samé platí o termopapíru (účtenkách). Pozor, použité dětské pleny opravdu nepatří do kontejneru na papír, ale do popelnice!"
        PlasticTetrapak -> "<b>Plasty a nápojové kartony</b> představují největší náročnost co se prostoru týče. Je proto velmi důležité ho při třídění co nejvíce deformovat a zmenšit – sešlápnout, zmačkat apod. <br><br><b>ANO</b><br>můžete vyhodit plastové a igelitové sáčky a tašky, fólie, PET láhve od nápojů, plastové obaly od kosmetických, čisticích a pracích prostředků, kelímky, obaly CD nosičů, polystyren a další plastové odpady, krabice od vína, džusů, mléka a mléčných výrobků (např. smetana).<br><br><b>NE</b><br>nemůžete vyhodit PVC, molitan, gumu, textil z umělých vláken, Tetra Pak, lino, obaly produktů obsahující nebezpečné látky (chemikálie, lepidla, ředidla, oleje, barvy apod.), měkké sáčky od polotovarových potravin, kávy, čaje apod."
        Metal -> "<b>Kov</b> V posledních letech se na ulicích objevují stále častěji i šedé nádoby na třídění kovových obalů. Jsou určeny především na sběr plechovek a drobnějšího kovového odpadu. Hlavním místem pro sběr většiny kovových odpadů stále zůstávají sběrné dvory a výkupny druhotných surovin, kde za ně dostanete i peníze. Někde je sběr kovů řešen i formou vyhlášených svozů „železná neděle“.<br><br><b>ANO</b><br>Do kontejnerů patří drobnější kovový odpad, který lze skrz otvor bez problémů prostrčit – typicky plechovky od nápojů a konzerv, kovové tuby, alobal, kovové zátky, hřebíky, šroubky, kancelářské sponky a další drobné kovové odpady.<br>Na sběrné dvory lze kromě těchto menších odpadů odvážet i další kovové odpady – trubky, roury, plechy, hrnce, vany, kola a další objemnější předměty. Samostatnou kapitolou jsou kovové elektrospotřebiče, které lze na sběrných dvorech odkládat pouze kompletní<br><br><b>NE</b><br>Do kontejnerů na ulici nepatří plechovky od barev a jiných nebezpečných látek, tlakové nádoby se zbytky nebezpečných látek, ani domácí spotřebiče a jiná vysloužilá zařízení složená z více materiálů. Tyto druhy odpadů se třídí na sběrných dvorech samostatně. Nepatří do nich ani těžké nebo toxické kovy, jakou jsou olovo či rtuť. Samostatnou kapitolu pak tvoří autovraky, jež převezmou a doklad o ekologické likvidaci vystaví na vrakovištích."
        // From here on the texts are triple-quoted raw strings, where backslash escapes are not
        // processed. A \" added while editing would appear literally in the output. These raw
        // texts also use p and ul markup, unlike the first seven entries.
        Textil -> """<p>Aby se z <b>oblečení</b> po nějakém čase nestal jen obyčejný odpad, je možné jej dále využívat a recyklovat. Většina shromážděného použitého oblečení a textilních výrobků může stále plnit svoji původní funkci. Zbylá část slouží po recyklaci jako pomůcky pro úklid nebo také jako zdroj energie.</p><br><br><b>ANO</b><br>Do kontejnerů je možné vkládat v pytlích nebo v igelitových taškách vyřazené čisté a suché oblečení (oděvy, bytový textil, boty v párech, doplňky k oblečení, hračky). <br><br><b>NE</b><br>Do kontejneru nepatří krejčovský odpad, špinavé, roztrhané, nepoužitelné oblečení, koberce nebo matrace.</p> <p><br /><br /></p>"""
        Oil -> """<p>Tyto nádoby jsou určeny pouze na použitý <b>potravinářský olej a tuk</b> v uzavřených obalech (např. v PET lahvích). Nepatří sem motorové oleje a jiné nebezpečné odpady! </p> <p><strong> </strong></p> <p>Jaká jsou pravidla pro třídění olejů a tuků?</p> <ul> <li> oleje a tuky shromažďovat ve vhodných plastových uzavřených obalech, </li> <li> oleje a tuky nikdy nevylévat přímo do nádoby, </li> <li> nepoužívat jiné obaly než plastové, </li> <li> plné obaly do nádoby ukládat opatrně, pevně uzavřené a uzávěrem vzhůru, </li> <li> pro vložení odpadu použít vkládací otvor, případně po vložení zavřít víko, - odpad neukládat mimo nádoby (v případě plné nádoby, je možné tyto odpady odložit na sběrném dvoře), </li> <li> s vloženými odpady nemanipulovat a nezcizovat je </li> </ul>"""
        Elektro -> """<p>Téměř všechny vysloužilé <b>elektronické výrobky</b> lze vrátit zpět prodejci. Právě u těchto prodejců ve většině případů naleznete kontejnery na elektroniku, které jsou navíc rozděleny na sběr baterií, zářivek a výbojek nebo drobných elektrospotřebičů. Také bílé zboží, jako jsou lednice, mrazáky nebo sporáky, je možné zlikvidovat u prodejců elektroniky. Právě proto platíte tzv. recyklační poplatek. Pro elektroodpad jsou určeny speciální, většinou červené, kontejnery. Do těchto kontejnerů:</p> <br><b>ANO</b><br><p>můžete vyhodit baterie, zářivky, výbojky a drobnou elektroniku,</p> <br><br><b>NE</b><br><p>nevhazujte cokoliv jiného.</p> <p><br /><br /></p>"""
        Bio -> """<p>Kontejnery na <b>bioodpad</b> mají hnědou barvu a vyhazuje se do nich jen některý biologický odpad, který pak lze použít na kompost. Do kontejneru s bioodpadem:</p> <br><br><b>ANO</b><br><p>můžete vyhodit ovoce, zeleninu, slupky, čaj, kávu, trávu, listí, květiny, plevel, skořápky vajec, květináče z lepenky nebo rašeliny apod.,</p> <br><br><b>NE</b><br><p>nemůžete vyhodit podestýlku od zvířat, pleny, kosti, maso, olej, pomazánky, zbytky omáček, uhelný popel, oharky cigaret, pytlíky z vysavače a jiný nerozložitelný odpad.</p>"""
        else -> "Ostatní"
    }
    /**
     * Picks a drawable resource for each entry and passes getTextColor() as the third argument to
     * getETDrawable, with appContext as the context. The return type is nullable because Others
     * reaches else and gets null, so callers need to handle an entry with no icon.
     */
    fun getIcon():Drawable?{
        return when (this) {
            GlassClear -> getETDrawable(appContext, R.drawable.container_sc, getTextColor())
            GlassColor -> getETDrawable(appContext, R.drawable.container_sb, getTextColor())
            Plastic -> getETDrawable(appContext, R.drawable.container_u, getTextColor())
            Tetrapak -> getETDrawable(appContext, R.drawable.container_nk, getTextColor())
            Paper -> getETDrawable(appContext, R.drawable.container_p, getTextColor())
            // PlasticTetrapak reuses container_u, the same resource as Plastic, so their icons
            // match.
            PlasticTetrapak -> getETDrawable(appContext, R.drawable.container_u, getTextColor())
            Metal -> getETDrawable(appContext, R.drawable.container_k, getTextColor())
            Textil -> getETDrawable(appContext, R.drawable.container_t, getTextColor())
            // Oil uses container_o, while Others gets no icon at all, even though the two share
            // the code "o".
            Oil -> getETDrawable(appContext, R.drawable.container_o, getTextColor())
            Elektro -> getETDrawable(appContext, R.drawable.container_el, getTextColor())
            Bio -> getETDrawable(appContext, R.drawable.container_b, getTextColor())
            else -> null
        }
    }
        /**
         * getTypeByStr compares the incoming string with each entry's value using string equality,
         * which is case-sensitive. It tries the branches from top to bottom and takes the first
         * match. For example, "u1" returns PlasticTetrapak, but "U1" or " u1" matches nothing and
         * falls to Others.
         */
        companion object {
            // Unknown codes fall back to Others
            fun getTypeByStr(value: String): ContainerType = when (value) {
                // Branch order matters only where codes repeat. With distinct codes, any order
                // gives the same result.
                GlassClear.value -> GlassClear
                GlassColor.value -> GlassColor
                Plastic.value -> Plastic
                Tetrapak.value -> Tetrapak
                Paper.value -> Paper
                // The code "u1" differs from "u" as a whole string, so Plastic's branch above
                // never swallows it. The when compares whole strings, not prefixes.
                PlasticTetrapak.value -> PlasticTetrapak
                Metal.value -> Metal
                Textil.value -> Textil
                // This is the branch that catches "o". So getTypeByStr(Others.value) returns Oil,
                // and passing Others through its code does not give Others back.
                Oil.value -> Oil
                Elektro.value -> Elektro
                Bio.value -> Bio
                else -> Others
            }
        }
}
