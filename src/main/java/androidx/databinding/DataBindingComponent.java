package androidx.databinding;

/**
 * The per-app binding component interface. The data-binding annotation processor normally
 * generates it (it is in no runtime AAR); this app's layouts bind no adapters, so it has no
 * members.
 */
public interface DataBindingComponent {
}
