package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name. The data-binding annotation processor normally
 * generates it; here it merges the app's mapper, which brings in the base-adapters and photolab
 * mappers through its collectDependencies().
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.velritia.collagemaker.DataBinderMapperImpl());
  }
}
