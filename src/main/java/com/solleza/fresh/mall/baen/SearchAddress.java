/*
 * Wraps a Place as a suggestion for the floatingsearchview library, showing the place name as the
 * suggestion body. It is Parcelable through Java serialization: writeToParcel writes the Place
 * with writeSerializable and the Parcel constructor reads it back, so Place has to be
 * Serializable.
 */
package com.solleza.fresh.mall.baen;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class SearchAddress implements SearchSuggestion {

    private Place place;

    public static final Parcelable.Creator<SearchAddress> CREATOR = new Parcelable.Creator<SearchAddress>() {

        @Override
        public SearchAddress createFromParcel(Parcel in) {
            return new SearchAddress(in);
        }

        @Override
        public SearchAddress[] newArray(int size) {
            return new SearchAddress[size];
        }
    };

    /**
     * CREATOR calls this constructor, which must read exactly what writeToParcel wrote.
     */
    public SearchAddress(Parcel in) {
        place = (Place) in.readSerializable();
    }

    public SearchAddress(Place place) {
        this.place = place;
    }

    @Override
    public String getBody() {
        return place.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(place);
    }

    public Place getPlace() {
        return place;
    }
}
