package tormeVan;

// Zvukovy syntetizer postupne vracia vzorky signalu, jednu pri kazdom volani getSample().
// Hodnoty signalu by mali byt v rozmedzi od -32768 po 32767 (typ short),
// hodnoty mimo tohto rozmedzia sa orezu.
// ISynthesizer je interface, ktory musi kazda zvukovka implementovat, aby mohla
// byt posielana do RealTimeGenerator a prehravana ako zvuk.

public interface ISynthesizer
{
	// Tato metoda sa zavola tesne pred zaciatkom tvorby zvuku.
	// Implementacia v danej zvukovke by mala pripravit vsetko potrebne k tvorbe zvuku
	public void init();
	
	
	// Tato metoda sa zavola tesne po dokonceni tvorby zvuku.
	// Implementacia v danej zvukovke by mala uvolnit vsetko co pri init() alokovala
	// a vratit spat systemu vsetky zdroje.
	public void finish();
	
	
	// Tato metoda sa pravidelne (a vela krat za sekundu) zavola pri tvorbe zvuku,
	// raz pre kazdu vzorku signalu.
	public double getSample();
}
